/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the base of the events that
 * travel between this server and a call server, and the factory that makes them.
 */
package com.cisco.cvp.callserver.event;

import java.io.Serializable;

public class CSEvent implements Serializable
{
	public static final Factory factory = new Factory();

	public static class Factory
	{
		public IVREvent newIVREventInstance()
		{
			return new IVREvent();
		}
	}
}
