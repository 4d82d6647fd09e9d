/*
 * Stand-in for the outside property library (no registry serves it): reads the server's
 * properties file, <home>/conf/vxml.properties, where <home> is the system property
 * lanrenor.home. The file is read on every call, so edits apply without a restart; a missing
 * file or key gives the default.
 */
package com.cisco.ccbu.infra.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyManager
{
	private static Properties load()
	{
		Properties props = new Properties();
		File file = new File(System.getProperty("lanrenor.home", "home"), "conf" + File.separator + "vxml.properties");
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				// an unreadable file counts as an empty one
			}
		}
		return props;
	}

	public static Object getProperty(String key)
	{
		String value = load().getProperty(key);
		return value == null ? null : value.trim();
	}

	public static long getLongProperty(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong((String) getProperty(key));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static double getDoubleProperty(String key, double defaultValue)
	{
		try
		{
			return Double.parseDouble((String) getProperty(key));
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return defaultValue;
		}
	}
}
