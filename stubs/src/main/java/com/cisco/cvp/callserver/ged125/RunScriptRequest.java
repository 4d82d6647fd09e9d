/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125
 * message with which a call server asks this server to run a script for a call; the invoke id
 * counts the requests of the call.
 */
package com.cisco.cvp.callserver.ged125;

public class RunScriptRequest extends GedMessage
{
	private final int invokeId;

	public RunScriptRequest(int invokeId)
	{
		this.invokeId = invokeId;
	}

	public String getTrace()
	{
		return "RunScriptRequest invokeId=" + invokeId;
	}
}
