/*
 * Stand-in for the outside licence library (no registry serves it): a feature name and version.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier
{
	public FeatureSpecifier(String name, String version)
	{
	}
}
