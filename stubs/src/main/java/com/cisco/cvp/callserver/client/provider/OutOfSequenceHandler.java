/*
 * Stand-in for the outside call-server messaging library (no registry serves it): takes
 * the events a call server sends on its own, outside any request of this server.
 */
package com.cisco.cvp.callserver.client.provider;

import com.cisco.cvp.callserver.event.IVREvent;

public interface OutOfSequenceHandler
{
	void handleEvent(IVREvent event);
}
