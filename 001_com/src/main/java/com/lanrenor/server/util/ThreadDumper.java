/*
 * Dumps every live JVM thread, with its locked monitors and synchronizers, into a file in the
 * server's logs directory named after the caller's time, and reports the outcome as text rather
 * than throwing.
 */
package com.lanrenor.server.util;

import com.lanrenor.server.controller.DirectoryStructure;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Takes a thread dump of this JVM into {@code <home>/logs/threaddump_<time>.txt}.
 */
public class ThreadDumper
{
	/**
	 * Runs the command ("start" takes a dump) and returns what happened, as text.
	 */
	public static String execute(String command, String reason, long time)
	{
		// Only the exact, case-sensitive "start" takes a dump; null or any other command does
		// nothing.
		if (!"start".equals(command))
			return "Unknown thread dump command: " + command;

		StringBuilder dump = new StringBuilder("Reason: " + reason + System.lineSeparator());
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
			dump.append(info);

		File logs = new File(DirectoryStructure.getInstance().getLogsPath());
		File file = new File(logs, "threaddump_" + time + ".txt");
		try
		{
			logs.mkdirs();
			// With no open options the file is created or truncated, so a repeated time overwrites
			// the earlier dump.
			Files.write(file.toPath(), dump.toString().getBytes(StandardCharsets.UTF_8));
			return "Threads dumped to " + file.getPath();
		}
		catch (IOException e)
		{
			return "Thread dump could not be written to " + file.getPath() + ": " + e.getMessage();
		}
	}
}
