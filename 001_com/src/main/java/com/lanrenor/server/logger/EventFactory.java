package com.lanrenor.server.logger;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.controller.GlobalConfigLoader;
import com.lanrenor.server.session.ActionElementData;
import com.cisco.ccbu.infra.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server-wide events: the debug-mode switch and system errors.
 */
public class EventFactory
{
	/**
	 * One counter per event name, shared by all calls and applications. Counters are never reset.
	 */
	private static final Map<String, AtomicLong> contextServiceStatistics = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * True when the server runs inside the authoring tool's debugger (global setting debugMode).
	 */
	public static boolean isDebugMode()
	{
		return GlobalConfigLoader.isDebugMode();
	}

	/**
	 * An SMS statistic of a call (smsSentSuccess or smsSentFailed): a line of its activity log.
	 */
	public static void handleSmsStatistics(ActionElementData actionData, String statistic)
	{
		// This is logged as statistic=smsSentSuccess, in the entry of the call's current element.
		actionData.addToLog("statistic", statistic);
	}

	/**
	 * Counts a context-service request, by event: podOperationSuccess or podOperationFailed. The
	 * count so far goes to the call's activity log.
	 */
	public static void handleContextServiceStatistics(ActionElementData data, String event)
	{
		// computeIfAbsent and incrementAndGet keep the count exact when calls run at once. The
		// logged value is this request's number: the third failure logs podOperationFailed=3.
		data.addToLog(event, String.valueOf(contextServiceStatistics.computeIfAbsent(event, e -> new AtomicLong()).incrementAndGet()));
	}

	/**
	 * A system error that belongs to no call: it goes to the server log.
	 */
	public static void handleGlobalSystemError(String message, Throwable t)
	{
		// The server trace gets the full stack trace; the activity log gets only the throwable's
		// toString.
		SvcMgrUtil.getSvcMgr().trace("ERROR", message + (t == null ? "" : System.lineSeparator() + LogUtil.stackTrace(t)));
		LoggerManager.getInstance().log("SYSTEM_ERROR " + message + (t == null ? "" : " " + t));
	}
}
