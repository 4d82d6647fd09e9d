/*
 * Stand-in for the outside security library (no registry serves it): the SSL context used in
 * FIPS mode, here the JDK's default context.
 */
package com.cisco.cvp.security;

import javax.net.ssl.SSLContext;

public class CommonTrustManager
{
	public static SSLContext getSSLContextForFIPS() throws Exception
	{
		return SSLContext.getDefault();
	}
}
