/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the causes a
 * GED-125 message gives for a call event.
 */
package com.cisco.cvp.callserver.ged125;

public enum CauseCode
{
	CAUSE_NONE(0), CAUSE_NORMAL_COMPLETION(1), CAUSE_CALL_TRANSFERRED(2);

	private final int causeCode;

	CauseCode(int causeCode)
	{
		this.causeCode = causeCode;
	}

	public int getCauseCode()
	{
		return causeCode;
	}
}
