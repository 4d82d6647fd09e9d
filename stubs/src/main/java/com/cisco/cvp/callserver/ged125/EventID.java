/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the call events an
 * event report tells of.
 */
package com.cisco.cvp.callserver.ged125;

public enum EventID
{
	ANSWER, DISCONNECT
}
