/*
 * Stand-in for the outside licence library (no registry serves it): a licensed feature. The
 * stand-in never hands one out (see LicenseSource).
 */
package com.macrovision.flexlm;

public class Feature
{
	private Feature()
	{
	}

	public String getVendorString()
	{
		return null;
	}

	public String getExpirationDate()
	{
		return null;
	}
}
