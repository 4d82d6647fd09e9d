/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the
 * clients at work, by call id. A client removed here is marked deleted.
 */
package com.cisco.cvp.callserver.client.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VXMLIvrClientManager
{
	private static final Map<String, VXMLIvrClient> clients = new ConcurrentHashMap<String, VXMLIvrClient>();

	public static void addClient(String callId, VXMLIvrClient client)
	{
		if (callId != null)
		{
			clients.put(callId, client);
		}
	}

	public static void removeClient(String callId)
	{
		VXMLIvrClient client = callId == null ? null : clients.remove(callId);
		if (client != null)
		{
			client.isDeleted.set(true);
		}
	}
}
