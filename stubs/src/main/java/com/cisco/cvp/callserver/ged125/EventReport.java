/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125 message
 * that reports a call event (answer, disconnect) with its cause.
 */
package com.cisco.cvp.callserver.ged125;

public class EventReport extends GedMessage
{
	private EventID eventID;
	private int causeCode;

	public void setEventID(EventID eventID)
	{
		this.eventID = eventID;
	}

	public void setCauseCode(int causeCode)
	{
		this.causeCode = causeCode;
	}

	public String getTrace()
	{
		return "EventReport eventID=" + eventID + " causeCode=" + causeCode;
	}
}
