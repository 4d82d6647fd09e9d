/*
 * Stand-in for the outside licence conversion tool (no registry serves it). It always refuses:
 * there is no licence server to convert a licence with.
 */
package com.audiumcorp.license.client;

import java.io.IOException;

public class LicenseTool
{
	public LicenseTool(String home, String licenseFileName, String port, boolean verbose)
	{
	}

	public void run() throws IOException
	{
		throw new IOException("no licence server is available");
	}
}
