/*
 * Stand-in for the outside context-service SDK (no registry serves it): hands out a new in-memory
 * context-service client; all clients share one store.
 */
package com.cisco.thunderhead.plugin;

import com.cisco.thunderhead.client.ContextServiceClient;

public class ConnectorFactory
{
	public static <T> T getConnector(Class<T> type)
	{
		if (type != ContextServiceClient.class)
		{
			throw new IllegalArgumentException("No connector of type " + type.getName());
		}
		return type.cast(new ContextServiceClient());
	}
}
