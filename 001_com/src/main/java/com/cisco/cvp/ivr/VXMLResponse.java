package com.cisco.cvp.ivr;

/**
 * The response to a call server's request, as the voice browser's VoiceXML run gave it.
 */
public class VXMLResponse implements Response
{
	/**
	 * Set at construction with no check, so it can be null.
	 */
	private final Type type;

	public VXMLResponse(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}
}
