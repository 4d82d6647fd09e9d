package com.cisco.cvp.ivr.microapp;

import com.cisco.cvp.ivr.ErrCode;

/**
 * The outcome of a script run for a call: a capture (the caller's input, which starts a new
 * transaction) or an error.
 */
public class RunScriptResult
{
	/**
	 * All fields are final, so a result never changes after construction.
	 */
	private final String callId;
	private final String dnis;
	private final ErrCode errorCode;
	/**
	 * True for a capture of caller input; false for the error outcome.
	 */
	private final boolean captureResult;
	private final String ced;

	public RunScriptResult(String callId, String dnis, ErrCode errorCode, boolean captureResult, String ced)
	{
		this.callId = callId;
		this.dnis = dnis;
		this.errorCode = errorCode;
		this.captureResult = captureResult;
		this.ced = ced;
	}

	public String getCallId()
	{
		return callId;
	}

	public String getDNIS()
	{
		return dnis;
	}

	public ErrCode getErrorCode()
	{
		return errorCode;
	}

	public boolean isCaptureResult()
	{
		return captureResult;
	}

	/**
	 * The caller-entered digits; null when there are none.
	 */
	public String getCed()
	{
		return ced;
	}
}
