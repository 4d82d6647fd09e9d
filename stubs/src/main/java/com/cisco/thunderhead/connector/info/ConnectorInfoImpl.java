/*
 * Stand-in for the outside context-service SDK (no registry serves it): the host a client runs
 * on, kept for display only.
 */
package com.cisco.thunderhead.connector.info;

public class ConnectorInfoImpl implements ConnectorInfo
{
	private final String host;

	public ConnectorInfoImpl(String host)
	{
		this.host = host;
	}

	@Override
	public String toString()
	{
		return host;
	}
}
