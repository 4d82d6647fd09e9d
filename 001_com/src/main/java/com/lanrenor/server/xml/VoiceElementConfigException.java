package com.lanrenor.server.xml;

/**
 * A voice element's configuration is missing a value or holds a bad one.
 */
public class VoiceElementConfigException extends ElementConfigException
{
	/**
	 * Kept fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	public VoiceElementConfigException(String message)
	{
		super(message);
	}
}
