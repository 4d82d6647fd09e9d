/*
 * Stand-in for the outside serviceability library (no registry serves it): a message id with
 * its text pattern, as the callers pass it to ServiceabilityManager.
 */
package com.cisco.ccbu.infra.serviceability;

import java.text.MessageFormat;

public class LogMsg
{
	private final String id;
	private final String pattern;

	public LogMsg(String id, String pattern)
	{
		this.id = id;
		this.pattern = pattern;
	}

	public String format(Object[] args)
	{
		return id + ": " + MessageFormat.format(pattern, args == null ? new Object[0] : args);
	}

	public String toString()
	{
		return id;
	}
}
