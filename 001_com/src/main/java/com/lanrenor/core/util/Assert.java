package com.lanrenor.core.util;

/**
 * Checks of what the program takes for granted; a failed one is a programming error.
 */
public class Assert
{
	private Assert()
	{
	}

	/**
	 * Stops with the message: a state the code should never reach.
	 */
	public static void fail(String message)
	{
		// Unchecked, so callers need not declare it.
		throw new IllegalStateException(message);
	}
}
