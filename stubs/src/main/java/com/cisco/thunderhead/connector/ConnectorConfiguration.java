/*
 * Stand-in for the outside context-service SDK (no registry serves it): the settings handed to a
 * client (timeouts, retries and the like). The in-memory client only keeps them.
 */
package com.cisco.thunderhead.connector;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectorConfiguration
{
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public synchronized void addProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public synchronized void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	@Override
	public synchronized String toString()
	{
		return properties.toString();
	}
}
