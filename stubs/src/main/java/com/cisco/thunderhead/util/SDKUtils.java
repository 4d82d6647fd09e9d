/*
 * Stand-in for the outside context-service SDK (no registry serves it): reads the record id out
 * of a create or update response.
 */
package com.cisco.thunderhead.util;

import com.cisco.thunderhead.client.ClientResponse;

public class SDKUtils
{
	public static String getIdFromResponse(ClientResponse response)
	{
		return response.getId();
	}
}
