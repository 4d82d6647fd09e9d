/*
 * Stand-in for the outside security library (no registry serves it): whether the server runs in
 * FIPS mode. It does not on this machine.
 */
package com.cisco.cvp.security;

public class CVPSecurity
{
	public static boolean isFipsModeEnabled()
	{
		return false;
	}
}
