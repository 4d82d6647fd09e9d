/*
 * Stand-in for the outside security library (no registry serves it): only the type the SMS
 * element names, the checked error of a security set-up that is not done.
 */
package com.cisco.ccbu.infra.security;

public class CCBUSecurity
{
	public static class CCBUSecurityNotSetupException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
}
