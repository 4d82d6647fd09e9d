package com.lanrenor.core.vfc;

/**
 * Thrown by the VoiceXML foundation classes when a page part is built with a code or argument
 * they do not know, for example an unknown property code.
 */
public class VException extends Exception
{
	/**
	 * Checked, so callers of a factory that throws it must catch it or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public VException(String message)
	{
		super(message);
	}
}
