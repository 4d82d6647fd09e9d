package com.lanrenor.server.action.rest.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * This class always returns true for name verification and not verifying hostname.
 * 
 */
class SimpleHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		// Accepts every hostname. It is used only when certificate validation is ignored.
		return true;
	}

}
