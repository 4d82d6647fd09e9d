/*
 * Stand-in for the outside licence library (no registry serves it). A checkout always fails.
 */
package com.macrovision.flexlm;

public class License
{
	public License(FeatureSpecifier feature, LicenseSource source)
	{
	}

	public int checkout(int count) throws FlexlmException
	{
		throw new FlexlmException("No licence server is available; checkout refused");
	}
}
