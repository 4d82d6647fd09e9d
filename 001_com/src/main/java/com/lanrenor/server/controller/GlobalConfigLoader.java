package com.lanrenor.server.controller;

import com.lanrenor.server.LanrenorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the global configuration file (a properties file) into the server-wide settings:
 * <ul>
 * <li>{@code convertOldApps} (false): convert old applications' settings at start-up</li>
 * <li>{@code ipToUse}: the IP address the server reports; blank means the licence IP</li>
 * <li>{@code queueOverflowSize} (10000): how many log events may wait</li>
 * <li>{@code taskOverflowSize} (10000): how many log writing tasks may wait</li>
 * <li>{@code debugMode} (false): the server runs inside the authoring tool's debugger</li>
 * </ul>
 */
public class GlobalConfigLoader
{
	public static boolean convertOldApps = false;

	/**
	 * Null, never blank: an empty or absent ipToUse ends up here as null.
	 */
	public static String IPToUse = null;

	private static boolean debugMode = false;

	private static int queueOverflowSize = 10000;

	private static int taskOverflowSize = 10000;

	/**
	 * An unreadable file throws before any setting changes; otherwise every setting below is
	 * replaced.
	 */
	public static void setGlobalConfiguration(String globalConfigFile) throws LanrenorException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(globalConfigFile))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			throw new LanrenorException("The global configuration file " + globalConfigFile + " could not be read.", e);
		}

		// parseBoolean is true only for "true" in any case; "yes" or "1" gives false.
		convertOldApps = Boolean.parseBoolean(props.getProperty("convertOldApps", "false").trim());
		debugMode = Boolean.parseBoolean(props.getProperty("debugMode", "false").trim());
		String ip = props.getProperty("ipToUse", "").trim();
		IPToUse = ip.isEmpty() ? null : ip;
		// The current value is the default, so on a second load an absent key keeps the earlier
		// number, while the booleans and the IP fall back to their defaults.
		queueOverflowSize = getInt(props, "queueOverflowSize", queueOverflowSize);
		taskOverflowSize = getInt(props, "taskOverflowSize", taskOverflowSize);
	}

	private static int getInt(Properties props, String key, int defaultValue) throws LanrenorException
	{
		String value = props.getProperty(key, "").trim();
		try
		{
			// Zero and negative numbers pass; text such as "12k" or "1.5" stops start-up.
			return value.isEmpty() ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new LanrenorException("The global configuration setting " + key + " is not a number: " + value);
		}
	}

	public static boolean isDebugMode()
	{
		return debugMode;
	}

	public static int getQueueOverflowSize()
	{
		return queueOverflowSize;
	}

	public static int getTaskOverflowSize()
	{
		return taskOverflowSize;
	}
}
