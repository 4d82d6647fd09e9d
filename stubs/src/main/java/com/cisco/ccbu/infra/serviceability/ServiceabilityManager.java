/*
 * Stand-in for the outside serviceability library (no registry serves it): traces, logs and
 * alerts through java.util.logging under the given facility name. Trace output is FINE; it
 * shows when that logger's level lets FINE through.
 */
package com.cisco.ccbu.infra.serviceability;

import com.cisco.ccbu.infra.serviceability.logging.CCBULevel;
import com.cisco.ccbu.infra.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceabilityManager
{
	private final Logger logger;

	public ServiceabilityManager(String facility)
	{
		this.logger = Logger.getLogger(facility);
	}

	public boolean willTrace(long mask)
	{
		return logger.isLoggable(Level.FINE);
	}

	public void trace(String category, String message)
	{
		logger.fine("[" + category + "] " + message);
	}

	public void info(LogMsg msg, Object[] args)
	{
		logger.info(msg.format(args));
	}

	public void error(LogMsg msg, Object[] args)
	{
		logger.severe(msg.format(args));
	}

	public void alert(LogMsg msg, Object[] args)
	{
		logger.log(CCBULevel.ALERT, msg.format(args));
	}

	public void log(CCBULevel level, LogMsg msg, Object... args)
	{
		logger.log(level, msg.format(args));
	}

	public void dumpStackTrace(Exception e, Object source, String method)
	{
		logger.warning((source == null ? "" : source.getClass().getName() + ".") + method + ": "
				+ LogUtil.stackTrace(e));
	}
}
