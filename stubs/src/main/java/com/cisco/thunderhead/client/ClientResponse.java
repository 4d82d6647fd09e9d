/*
 * Stand-in for the outside context-service SDK (no registry serves it): the answer to a create or
 * update, carrying the id of the record written (read it with SDKUtils.getIdFromResponse).
 */
package com.cisco.thunderhead.client;

public class ClientResponse
{
	private final String id;

	ClientResponse(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "ClientResponse[id=" + id + "]";
	}
}
