/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event
 * a call server answers a request of this server with; it names the call of the request.
 */
package com.cisco.cvp.callserver.client.event;

import com.cisco.cvp.callserver.ged125.GedMessage;

public class ClientReplyEvent extends ClientEvent
{
	public ClientReplyEvent(ClientEvent request, GedMessage message)
	{
		super(request);
		setMessage(message);
	}
}
