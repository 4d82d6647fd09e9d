/*
 * Stand-in for the outside licence library (no registry serves it). It changes nothing in the
 * licence file; the licence source refuses it anyway.
 */
package com.cisco.cvp.licensing;

import java.io.File;

public class LicenseLoader
{
	public static void normalizeLicenseFile(File licenseFile)
	{
	}
}
