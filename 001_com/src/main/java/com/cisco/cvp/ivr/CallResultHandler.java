package com.cisco.cvp.ivr;

/**
 * Rules for the results sent back to the call server.
 */
public class CallResultHandler
{
	/**
	 * A collection's metadata goes with a result that has no error.
	 */
	public static boolean doSetRunScriptMetaData(ErrCode errorCode)
	{
		// A null code counts as an error, so no metadata goes with it.
		return errorCode != null && errorCode.getCode() == 0;
	}
}
