/*
 * Stand-in for the outside call-server messaging library (no registry serves it): a pool of
 * reusable clients.
 */
package com.cisco.cvp.callserver.client.pool;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VXMLIvrClientPool
{
	private static final Queue<VXMLIvrClient> idle = new ConcurrentLinkedQueue<VXMLIvrClient>();

	public static Object borrowObject()
	{
		VXMLIvrClient client = idle.poll();
		if (client == null)
		{
			client = new VXMLIvrClient();
		}
		client.isDeleted.set(false);
		return client;
	}

	public static void returnObject(VXMLIvrClient client)
	{
		idle.add(client);
	}
}
