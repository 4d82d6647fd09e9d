package com.cisco.cvp.ivr;

import com.cisco.cvp.callserver.client.provider.Subsystem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's IVR subsystem: owns the threads that the link to the call servers runs on.
 */
public class VXMLServerSubsystem implements Subsystem
{
	/**
	 * Null until init(), so execute() must not run before init().
	 */
	private ExecutorService threads;

	public void init()
	{
		AtomicInteger count = new AtomicInteger();
		threads = Executors.newCachedThreadPool(task ->
		{
			Thread thread = new Thread(task, "ivr-" + count.incrementAndGet());
			// Daemon threads let the JVM exit while tasks still run. Names go ivr-1, ivr-2, and so
			// on, and start again at 1 after each init().
			thread.setDaemon(true);
			return thread;
		});
	}

	public void execute(Runnable task)
	{
		threads.execute(task);
	}

	public void shutdown()
	{
		// Interrupts running tasks; the pool rejects later execute() calls.
		threads.shutdownNow();
	}
}
