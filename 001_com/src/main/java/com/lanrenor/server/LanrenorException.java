/*
 * Checked exception of the program, built from a message, a cause or both, so callers must catch
 * or declare it.
 */
package com.lanrenor.server;

/**
 * The program's checked exception.
 */
public class LanrenorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LanrenorException(String message)
	{
		super(message);
	}

	public LanrenorException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public LanrenorException(Throwable cause)
	{
		// With only a cause, Throwable takes the cause's toString() as the message, or null when
		// the cause is null.
		super(cause);
	}
}
