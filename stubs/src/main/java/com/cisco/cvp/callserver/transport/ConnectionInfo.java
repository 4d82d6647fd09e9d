/*
 * Stand-in for the outside call-server messaging library (no registry serves it): where an event is sent:
 * the address of the call server that takes it.
 */
package com.cisco.cvp.callserver.transport;

import java.net.InetAddress;

public class ConnectionInfo
{
	private InetAddress remoteAddress;

	public void setRemoteAddress(InetAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}

	public InetAddress getRemoteAddress()
	{
		return remoteAddress;
	}
}
