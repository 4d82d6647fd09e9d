package com.lanrenor.server.xml;

import com.lanrenor.server.voiceElement.ElementException;

/**
 * An element's configuration is missing a value or holds a bad one.
 */
public class ElementConfigException extends ElementException
{
	/**
	 * Serialization version; the class is serializable through Throwable.
	 */
	private static final long serialVersionUID = 1L;

	public ElementConfigException(String message)
	{
		super(message);
	}
}
