package com.lanrenor.server.logger;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.controller.GlobalConfigLoader;
import com.lanrenor.server.util.ThreadDumper;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Calendar;

/**
 * This class is responsible for doing Log Manager Monitoring and making sure
 * the Server responds as expected when taking thread dumps during high load.
 */

public final class LogManagerMonitor implements Runnable {

	private static final String TASK_DROPPED = "Task_Dropped";
	private static final String WORKER_THREADS_EXAUSTED = "Worker_Threads_Exausted";
	private static final String EVENT_DROPPED = "Event_Dropped";
	private static final String USER_REQUEST = "User_Request";
	/**
	 * Upper bound for the back-off between dumps: 1920000 ms is 32 minutes, reached from the
	 * 120000 ms default after four doublings (120000, 240000, 480000, 960000, 1920000).
	 */
	private static final int MAX_DUMP_DURATION = 1920000;
	private static final long FIFTEEN_SECONDS_IN_MILLISECONDS = 15000;
	private static final long LOG_MGR_STATS_DURATION = FIFTEEN_SECONDS_IN_MILLISECONDS;
	private static final String LOG_MANAGER_MONITOR = "LOG_MANAGER_MONITOR";
	private static final int THREADS_LOW_WATER_MARK = 300;
	private static final int THREADS_HIGH_WATER_MARK = 700;
	private static final int RAMP_UP_RATE = 50;
	private static final int DEFAULT_DURATION = 120000;

	private ThreadMXBean bean = ManagementFactory.getThreadMXBean();
	private int lastThreadCount;
	private long lastThreadDumpTime = 0;
	private int tickForMinute = 4;
	private int nextDumpDuration = DEFAULT_DURATION;
	private int logMgrQSize;
	private int logWriterQSize;
	private int currentCount;
	private long lastMessageDroppedTime = 0;
	private long lastTaskDroppedTime = 0;
	private long lastThreadExaustTime = 0;

	/**
	 * This method makes the thread executable and does the periodic checking of
	 * the Server to see if the thread count is coming close to the limit, Or
	 * the EventQueue size is coming close to its limit. If there is a sudden
	 * jump in the thread count or the number of threads in the JVM is coming
	 * close to its max, a JVM "thread dump" is taken.
	 * 
	 */

	public void run() {
		while (true) {
			try {
				checkHealthAndDumpThreads();

				Thread.sleep(LOG_MGR_STATS_DURATION);
			} catch (InterruptedException er) {
				return;
			} catch (Exception ex) {
				SvcMgrUtil.trace(LOG_MANAGER_MONITOR,
						"LogManagerMonitor Thread encountered Error "
								+ ex.getMessage());
			}
		}
	}

	private void checkHealthAndDumpThreads() {

		// Shares the monitor lock with the callback methods, which also update the dump timing
		// fields and the statistics.
		synchronized (this) {
			StringBuffer reasonForDump = new StringBuffer(1000);
			boolean dumpNow = false;

			currentCount = bean.getThreadCount();

			dumpNow = checkIfDumpNeededDueToRapidGrowth(currentCount,
					reasonForDump);

			boolean dumpThreadCount = checkIfThreadCountIsInDangerMark(
					currentCount, reasonForDump);

			// Every check runs even once a dump is decided, so each reason is appended and the
			// queue sizes are refreshed for tracing.
			if (!dumpNow)
				dumpNow = dumpThreadCount;

			// Saved after both thread checks so the next tick measures growth against this tick's
			// count.
			lastThreadCount = currentCount;

			LoggerManager lgrManager = LoggerManager.getInstance();

			logMgrQSize = lgrManager.getQueueSize();

			logWriterQSize = lgrManager.getWriterQueSize();

			boolean isEventQueueBig = checkIfEventQueueIsLarge(logMgrQSize,
					reasonForDump);

			if (!dumpNow) {
				dumpNow = isEventQueueBig;

			}
			boolean isTaskQueueBig = checkIfEventTaskQIsLarge(logWriterQSize,
					reasonForDump);

			if (!dumpNow) {
				dumpNow = isTaskQueueBig;
			}

			// With a 15 second sleep, four ticks give a statistics trace roughly once a minute.
			tickForMinute--;

			if (tickForMinute <= 0) {
				// Trace the statistics once every four checks (about a minute)
				tickForMinute = 4;
				traceQueueStatistics(Calendar.getInstance().getTimeInMillis());

			}

			if (dumpNow) {
				dumpThreads(reasonForDump.toString());
			}
		}
	}

	private String dumpThreads(String reasonForDump) {

		long currentTime = Calendar.getInstance().getTimeInMillis();

		long timeFromLastDump = currentTime - lastThreadDumpTime;

		String dumpResult = "Dumped already";

		// Dumps are rate limited: a dump requested within nextDumpDuration ms of the previous one
		// is skipped and "Dumped already" is returned.
		if (timeFromLastDump > nextDumpDuration) {

			traceQueueStatistics(currentTime);

			SvcMgrUtil.trace(LOG_MANAGER_MONITOR, "Dumping threads - reason = "
					+ reasonForDump);

			dumpResult = ThreadDumper.execute("start", reasonForDump,
					currentTime);

			lastThreadDumpTime = currentTime;

			// Each dump doubles the wait before the next one, so sustained trouble yields dumps at
			// widening intervals.
			nextDumpDuration = nextDumpDuration * 2;

			if (nextDumpDuration > MAX_DUMP_DURATION) {
				nextDumpDuration = MAX_DUMP_DURATION;
			}

		} else {

			// A skipped request halves the wait, never below the 120000 ms default, so the
			// back-off relaxes while requests keep arriving.
			nextDumpDuration = nextDumpDuration / 2;

			nextDumpDuration = (nextDumpDuration > DEFAULT_DURATION) ? nextDumpDuration
					: DEFAULT_DURATION;
		}

		return dumpResult;
	}

	private boolean checkIfDumpNeededDueToRapidGrowth(int currentCount,
			StringBuffer reasonForDump) {

		if (threadsClimbingWithinWaterMark(currentCount)) {

			reasonForDump.append("[Higher_Thread_Rate, Last Count = "
					+ lastThreadCount + " Current count = " + currentCount + "]");

			return true;
		}

		return false;
	}

	private boolean threadsClimbingWithinWaterMark(int currentCount) {
		// Growth is only judged between 300 and 700 threads inclusive; outside that band the
		// danger-mark check applies instead.
		if (currentCount >= THREADS_LOW_WATER_MARK
				&& currentCount <= THREADS_HIGH_WATER_MARK) {

			// A jump of more than 50 threads since the previous check counts as rapid growth, e.g.
			// 320 then 371; a rise to exactly 370 does not.
			return currentCount > lastThreadCount + RAMP_UP_RATE;
		}

		return false;
	}

	private boolean checkIfThreadCountIsInDangerMark(int currentCount,
			StringBuffer reasonForDump) {

		// Fixed at 560 threads, which is 80% of the 700 high water mark.
		boolean dangerMark =  currentCount > (560);

		if (dangerMark) {
			reasonForDump
					.append(",[Threads_TooMany, Current Thread Count = "
							+ currentCount + " DangerMark = ]");
			return true;
		}

		return false;
	}

	private boolean checkIfEventQueueIsLarge(int logMgrQSize,
			StringBuffer reasonForDump) {

		int maxQueueLimit = GlobalConfigLoader.getQueueOverflowSize();

		// Integer arithmetic: with a limit of 1000 the threshold is 700, so a queue of 701
		// triggers; a zero or negative limit makes any positive size trigger.
		boolean dangerMark = logMgrQSize > (maxQueueLimit*70)/100 ;
		
		if (dangerMark) {
			reasonForDump.append(",[Event_Queue_Size, Event Size = "
					+ logMgrQSize + " DangerMark = " + dangerMark + "]");

			return true;
		}

		return false;
	}

	private boolean checkIfEventTaskQIsLarge(int logWriterQSize,
			StringBuffer reasonForDump) {

		int maxTaskLimit = GlobalConfigLoader.getTaskOverflowSize();

		boolean dangerMark = logWriterQSize > (maxTaskLimit*70)/100 ;

		if (dangerMark) {
			reasonForDump.append(",[Task_Queue_Size, TaskQSize "
					+ logWriterQSize + " DangerMark =  " + dangerMark + "]");

			return true;
		}

		return false;
	}

	private void traceQueueStatistics(long dateTime) {

		SvcMgrUtil.trace(LOG_MANAGER_MONITOR, dateTime
				+ " Statistics LoggerManagerQ = " + logMgrQSize
				+ " DiskWriterQ = " + logWriterQSize + " Total threads = "
				+ currentCount + " LastMessageDroppedTime = "
				+ lastMessageDroppedTime + " LastTaskDroppedTime = "
				+ lastTaskDroppedTime + " LastThreadExaustedTime = "
				+ lastThreadExaustTime);

	}

	/**
	 * Called when worker threads are exaused.
	 */

	public void workerThreadsExausted() {
		synchronized (this) {
			// Recorded before dumpThreads so the statistics traced with the dump already show this
			// time.
			lastThreadExaustTime = Calendar.getInstance().getTimeInMillis();
			dumpThreads(WORKER_THREADS_EXAUSTED);
		}
	}

	/**
	 * Called when Logger Message that came to the LoggerManager are going to be
	 * dropped from the Event Queue
	 */
	public void messageDropped() {
		synchronized (this) {
			// Queue size is refreshed so the statistics traced with this dump reflect the moment
			// of the drop.
			logMgrQSize = LoggerManager.getInstance().getQueueSize();
			lastMessageDroppedTime = Calendar.getInstance().getTimeInMillis();
			dumpThreads(EVENT_DROPPED);
		}
	}

	/**
	 * Called when Disk Writing tasks that are waiting for sufficient Disk State
	 * will be dropped.
	 */

	public void writeTasksDropped() {
		synchronized (this) {
			logWriterQSize = LoggerManager.getInstance().getWriterQueSize();
			lastTaskDroppedTime = Calendar.getInstance().getTimeInMillis();
			dumpThreads(TASK_DROPPED);
		}
	}

	/**
	 * Called when a user requests to dump the system threads.
	 * 
	 * @param command -
	 *            not used.
	 * 
	 * @return Result of the thread dump, or "Dumped already" if a dump was
	 *         taken too recently.
	 */

	public String threadDumpOnUserRequest(String command) {

		String dumpResult = "";

		synchronized (this) {
			dumpResult = dumpThreads(USER_REQUEST);
		}

		return dumpResult;
	}
}
