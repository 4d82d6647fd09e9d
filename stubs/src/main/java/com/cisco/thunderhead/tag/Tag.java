/*
 * Stand-in for the outside context-service SDK (no registry serves it): a named tag on a POD;
 * tags are equal when their names are.
 */
package com.cisco.thunderhead.tag;

public class Tag
{
	private final String name;

	public Tag(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Tag && String.valueOf(name).equals(String.valueOf(((Tag) other).name));
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
