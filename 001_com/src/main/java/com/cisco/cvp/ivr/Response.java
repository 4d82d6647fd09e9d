package com.cisco.cvp.ivr;

/**
 * A response of this server to a call server's request.
 */
public interface Response
{
	/**
	 * PLAIN: the caller's input goes back as caller-entered digits. GS: speech input, which goes
	 * back in an ECC variable.
	 */
	enum Type
	{
		PLAIN, GS
	}

	/**
	 * Tells which way the caller's input goes back.
	 */
	Type getType();
}
