/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125
 * message with which a call server takes a message and asks for nothing more.
 */
package com.cisco.cvp.callserver.ged125;

public class Acknowledge extends GedMessage
{
	public String getTrace()
	{
		return "Acknowledge";
	}
}
