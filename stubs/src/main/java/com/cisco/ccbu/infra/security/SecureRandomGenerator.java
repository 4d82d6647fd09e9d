/*
 * Stand-in for the outside security library (no registry serves it): hands out the JDK's
 * SecureRandom.
 */
package com.cisco.ccbu.infra.security;

import java.security.SecureRandom;

public class SecureRandomGenerator
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static SecureRandom getSecureRandom()
	{
		return RANDOM;
	}
}
