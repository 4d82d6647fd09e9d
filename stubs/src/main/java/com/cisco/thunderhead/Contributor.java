/*
 * Stand-in for the outside context-service SDK (no registry serves it): who added to a POD, a
 * type (for example "machine") and an id (for example a host name). Only stored.
 */
package com.cisco.thunderhead;

public class Contributor
{
	private final String type;
	private final String id;

	public Contributor(String type, String id)
	{
		this.type = type;
		this.id = id;
	}

	@Override
	public String toString()
	{
		return type + ":" + id;
	}
}
