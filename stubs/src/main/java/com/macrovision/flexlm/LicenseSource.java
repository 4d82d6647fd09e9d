/*
 * Stand-in for the outside licence library (no registry serves it). This stand-in of a licence
 * server always refuses: no licence source can be created, so no feature is ever listed or
 * checked out.
 */
package com.macrovision.flexlm;

public class LicenseSource
{
	private LicenseSource()
	{
	}

	public static LicenseSource createLicenseSource(String path, VendorInfo vendor, Object options) throws FlexlmException
	{
		throw new FlexlmException("No licence server is available; licence source " + path + " refused");
	}

	public String[] getFeatureList() throws FlexlmException
	{
		throw new FlexlmException("No licence server is available");
	}

	public Feature[] getFeatureDetails(String name) throws FlexlmException
	{
		throw new FlexlmException("No licence server is available");
	}
}
