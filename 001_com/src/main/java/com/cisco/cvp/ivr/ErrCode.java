package com.cisco.cvp.ivr;

/**
 * The result code sent back to the call server; 0 means no error.
 */
public class ErrCode
{
	/**
	 * Set once at construction; any int is taken, and only 0 means no error.
	 */
	private final int code;

	public ErrCode(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
