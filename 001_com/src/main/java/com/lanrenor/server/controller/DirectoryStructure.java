package com.lanrenor.server.controller;

import com.lanrenor.server.LanrenorException;

import java.io.File;
import java.util.ArrayList;

/**
 * The layout of the server home folder, checked once at start-up:
 * <pre>
 * home/conf/global.properties   the global configuration (required)
 * home/applications/&lt;App&gt;/     one folder per application
 * home/gateways/&lt;gateway&gt;/      voice browser adapters (optional)
 * home/logs/                    written by the server
 * </pre>
 */
public class DirectoryStructure
{
	/**
	 * Null until initialize passes its checks; StartUpErrorLog relies on that null to fall back to
	 * the console.
	 */
	private static DirectoryStructure instance;

	private final File home;

	private DirectoryStructure(File home)
	{
		this.home = home;
	}

	/**
	 * Checks the layout under the home folder. A missing home, configuration folder or global
	 * configuration file stops start-up.
	 */
	public static void initialize(String lanrenorHome) throws LanrenorException
	{
		if (lanrenorHome == null || !new File(lanrenorHome).isDirectory())
			throw new LanrenorException("The server home folder " + lanrenorHome + " does not exist.");

		// Made absolute once, so every path derived from home no longer depends on the working
		// directory at the time it is used.
		DirectoryStructure structure = new DirectoryStructure(new File(lanrenorHome).getAbsoluteFile());

		// This one file check also covers a missing conf folder.
		if (!new File(structure.getGlobalConfigFile()).isFile())
			throw new LanrenorException("The global configuration file " + structure.getGlobalConfigFile()
					+ " is missing.");

		instance = structure;
	}

	public static DirectoryStructure getInstance()
	{
		return instance;
	}

	public String getLanrenorHome()
	{
		return home.getPath();
	}

	public String getGlobalConfigPath()
	{
		return new File(home, "conf").getPath();
	}

	public String getGlobalConfigFile()
	{
		return new File(getGlobalConfigPath(), "global.properties").getPath();
	}

	public String getApplicationsPath()
	{
		return new File(home, "applications").getPath();
	}

	public String getLogsPath()
	{
		return new File(home, "logs").getPath();
	}

	/**
	 * The names of the gateway adapter folders; empty when there are none.
	 */
	public ArrayList<String> getAllAvailableGateways()
	{
		ArrayList<String> gateways = new ArrayList<String>();
		// listFiles gives null when gateways is absent, not a folder or unreadable, which becomes
		// the empty list; the order is whatever the file system returns.
		File[] folders = new File(home, "gateways").listFiles(File::isDirectory);
		if (folders != null)
		{
			for (File folder : folders)
				gateways.add(folder.getName());
		}
		return gateways;
	}
}
