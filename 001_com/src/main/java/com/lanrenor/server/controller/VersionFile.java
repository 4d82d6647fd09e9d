package com.lanrenor.server.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server's version, written at start-up to {@code <home>/version.txt}.
 */
public class VersionFile
{
	public static final String VERSION = "v12.5(1)";

	public static void createVersionFile() throws IOException
	{
		File file = new File(DirectoryStructure.getInstance().getLanrenorHome(), "version.txt");
		// With no open options the file is created or truncated, so each start-up overwrites it.
		Files.write(file.toPath(), (VERSION + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The major version: the digits before the first dot, without a leading "v". "v12.5(1)" gives
	 * "12".
	 */
	public static String getMajorVersion(String version)
	{
		// Only one leading "v" or "V" is dropped; with no dot the rest is returned whole, so "v12"
		// gives "12".
		String v = version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
		int dot = v.indexOf('.');
		return dot < 0 ? v : v.substring(0, dot);
	}
}
