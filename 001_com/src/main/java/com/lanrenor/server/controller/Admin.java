package com.lanrenor.server.controller;

/**
 * The admin plug-in's global set-up. This server ships no admin plug-in, so there is nothing to
 * set up; the step keeps its place in start-up.
 */
public class Admin
{
	/**
	 * Empty; kept so the start-up sequence stays the same.
	 */
	public static void initializeGlobal()
	{
	}
}
