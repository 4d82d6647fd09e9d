/*
 * Stand-in for the outside call-server messaging library (no registry serves it): what the
 * provider needs from the server subsystem that owns it: threads to run its listener and
 * inbound connections on.
 */
package com.cisco.cvp.callserver.client.provider;

public interface Subsystem
{
	void execute(Runnable task);
}
