/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125 message
 * that ends a call, with its cause.
 */
package com.cisco.cvp.callserver.ged125;

public class Disconnect extends GedMessage
{
	private int causeCode;

	public void setCauseCode(int causeCode)
	{
		this.causeCode = causeCode;
	}

	public String getTrace()
	{
		return "Disconnect causeCode=" + causeCode;
	}
}
