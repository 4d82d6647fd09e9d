/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125 message
 * that tells of a new call: the dialled and the calling number.
 */
package com.cisco.cvp.callserver.ged125;

public class NewCall extends GedMessage
{
	private final String dnis;
	private final String ani;

	public NewCall(String dnis, String ani)
	{
		this.dnis = dnis;
		this.ani = ani;
	}

	public String getTrace()
	{
		return "NewCall dnis=" + dnis + " ani=" + ani;
	}
}
