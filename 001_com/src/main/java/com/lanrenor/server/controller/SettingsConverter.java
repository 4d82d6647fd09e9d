package com.lanrenor.server.controller;

import com.lanrenor.core.serviceability.SvcMgrUtil;

/**
 * Converts the settings of old applications, on its own thread, while start-up goes on.
 * Applications of this version need no rewriting: the elements still read the old setting names
 * (recognition, asr_grammar, asr_keyword, phone) themselves, so the conversion only marks its end.
 */
public class SettingsConverter extends Thread
{
	/**
	 * Cleared when run ends; volatile so other threads reading it see the change.
	 */
	public static volatile boolean doConverting = false;

	public SettingsConverter()
	{
		super("Settings converter");
		// A daemon, so it never holds the JVM open at shutdown.
		setDaemon(true);
	}

	public void run()
	{
		SvcMgrUtil.trace("MESSAGE", "Old application settings are read as they are; nothing to convert");
		doConverting = false;
	}
}
