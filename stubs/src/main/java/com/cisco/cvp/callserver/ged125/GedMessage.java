/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the base of the
 * GED-125 messages that client events carry.
 */
package com.cisco.cvp.callserver.ged125;

import java.io.Serializable;

public abstract class GedMessage implements Serializable
{
	/**
	 * The message as readable text, for the log.
	 */
	public abstract String getTrace();
}
