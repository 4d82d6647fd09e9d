package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;

/**
 * An error of an element: bad configuration or a failure while it runs.
 */
public class ElementException extends LanrenorException
{
	/**
	 * Version of the serialized form; change it when the class's serialized fields change.
	 */
	private static final long serialVersionUID = 1L;

	public ElementException(String message)
	{
		super(message);
	}

	public ElementException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ElementException(Throwable cause)
	{
		super(cause);
	}
}
