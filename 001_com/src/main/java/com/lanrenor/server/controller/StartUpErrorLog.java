package com.lanrenor.server.controller;

import com.cisco.ccbu.infra.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

/**
 * Start-up errors, written to {@code <home>/logs/startup_errors.log} before (or without) the
 * logger.
 */
public class StartUpErrorLog
{
	/**
	 * Appends the message and the stack trace; with printToConsole they also go to the console.
	 * Where the home is not known yet, the console is the only place.
	 */
	public static synchronized void logStartUpError(Throwable t, String message, boolean printToConsole)
	{
		// Synchronized so entries from concurrent threads do not interleave in the file.
		String entry = new Date() + " " + message + System.lineSeparator()
				+ (t == null ? "" : LogUtil.stackTrace(t));
		DirectoryStructure structure = DirectoryStructure.getInstance();
		// Without a home the console is used whatever printToConsole says.
		if (printToConsole || structure == null)
			System.err.println(entry);
		if (structure == null)
			return;
		try
		{
			File logs = new File(structure.getLogsPath());
			// The result of mkdirs is not checked; a folder that cannot be made shows up as the
			// IOException below.
			logs.mkdirs();
			Files.write(new File(logs, "startup_errors.log").toPath(), entry.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			// With printToConsole the entry may reach the console twice.
			System.err.println(entry);
		}
	}
}
