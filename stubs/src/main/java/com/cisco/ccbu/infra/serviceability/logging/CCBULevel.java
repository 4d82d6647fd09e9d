/*
 * Stand-in for the outside serviceability library (no registry serves it): the levels the
 * callers log at, mapped onto java.util.logging.
 */
package com.cisco.ccbu.infra.serviceability.logging;

import java.util.logging.Level;

public class CCBULevel extends Level
{
	private static final long serialVersionUID = 1L;

	public static final CCBULevel ALERT = new CCBULevel("ALERT", Level.SEVERE.intValue());
	public static final CCBULevel ERROR = new CCBULevel("ERROR", Level.SEVERE.intValue());
	public static final CCBULevel INFO = new CCBULevel("INFO", Level.INFO.intValue());

	private CCBULevel(String name, int value)
	{
		super(name, value);
	}
}
