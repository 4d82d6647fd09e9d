package com.lanrenor.server.logger;

import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.controller.GlobalConfigLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The server's activity log, {@code <home>/logs/activity.log}. Log events wait in a queue of at
 * most queueOverflowSize events; a dispatcher hands each to the disk writer, whose tasks wait in a
 * queue of at most taskOverflowSize. What overflows is dropped and reported to the
 * {@link LogManagerMonitor}, which this class starts.
 */
public class LoggerManager
{
	private static LoggerManager instance;

	private final BlockingQueue<String> events;

	private final ThreadPoolExecutor writer;

	private final LogManagerMonitor monitor = new LogManagerMonitor();

	private final File logFile;

	private LoggerManager()
	{
		File logs = new File(DirectoryStructure.getInstance().getLogsPath());
		logs.mkdirs();
		logFile = new File(logs, "activity.log");

		// ArrayBlockingQueue rejects a capacity below 1, so a zero or negative setting gives one
		// slot.
		events = new ArrayBlockingQueue<String>(Math.max(1, GlobalConfigLoader.getQueueOverflowSize()));
		// A single writer thread keeps lines in the order they were dispatched. The rejection
		// handler counts a dropped task instead of throwing RejectedExecutionException, which
		// would end the dispatch loop.
		writer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(Math.max(1, GlobalConfigLoader.getTaskOverflowSize())),
				r -> daemon(r, "Log writer"), (task, pool) -> monitor.writeTasksDropped());

		// Daemon threads, so the log threads never keep the JVM alive.
		daemon(this::dispatch, "Log dispatcher").start();
		daemon(monitor, "Log manager monitor").start();
	}

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public static synchronized LoggerManager getInstance()
	{
		if (instance == null)
			instance = new LoggerManager();
		return instance;
	}

	/**
	 * Queues one line for the activity log.
	 */
	public void log(String message)
	{
		// offer never blocks the caller; a full queue drops the line. The timestamp is the time of
		// queueing, not of writing.
		if (!events.offer(java.time.LocalDateTime.now() + " " + message))
			monitor.messageDropped();
	}

	private void dispatch()
	{
		try
		{
			while (true)
			{
				String line = events.take();
				// execute does not wait: when the writer queue is full, the task goes straight to
				// the rejection handler.
				writer.execute(() -> write(line));
			}
		}
		catch (InterruptedException e)
		{
			// the server is stopping
		}
	}

	private void write(String line)
	{
		try
		{
			// The file is opened and closed for each line. CREATE starts a new file if the old one
			// was removed.
			Files.write(logFile.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			// A failed line goes to standard error and is not retried.
			System.err.println("Activity log not writable: " + e.getMessage() + ": " + line);
		}
	}

	public int getQueueSize()
	{
		return events.size();
	}

	public int getWriterQueSize()
	{
		return writer.getQueue().size();
	}
}
