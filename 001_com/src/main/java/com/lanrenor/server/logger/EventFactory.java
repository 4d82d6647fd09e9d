package com.lanrenor.server.logger;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.controller.GlobalConfigLoader;
import com.lanrenor.server.session.ActionElementData;
import com.cisco.ccbu.infra.util.LogUtil;

/**
 * Server-wide events: the debug-mode switch and system errors.
 */
public class EventFactory
{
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
		actionData.addToLog("statistic", statistic);
	}

	/**
	 * A system error that belongs to no call: it goes to the server log.
	 */
	public static void handleGlobalSystemError(String message, Throwable t)
	{
		SvcMgrUtil.getSvcMgr().trace("ERROR", message + (t == null ? "" : System.lineSeparator() + LogUtil.stackTrace(t)));
		LoggerManager.getInstance().log("SYSTEM_ERROR " + message + (t == null ? "" : " " + t));
	}
}
