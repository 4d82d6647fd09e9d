/*
 * Stand-in for the outside context-service SDK (no registry serves it): what PODs and customers
 * share, a set of data elements and the times the record was created and last updated (set by
 * the in-memory store).
 */
package com.cisco.thunderhead;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

public abstract class ContextBean
{
	private Set<DataElement> dataElements;
	private Instant created;
	private Instant lastUpdated;

	protected ContextBean(Set<DataElement> dataElements)
	{
		setDataElements(dataElements);
	}

	public Set<DataElement> getDataElements()
	{
		return dataElements;
	}

	/** Keeps a mutable copy; null gives an empty set. */
	public void setDataElements(Set<DataElement> dataElements)
	{
		this.dataElements = dataElements == null ? new HashSet<DataElement>() : new HashSet<DataElement>(dataElements);
	}

	public Instant getCreated()
	{
		return created;
	}

	public void setCreated(Instant created)
	{
		this.created = created;
	}

	public Instant getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(Instant lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}
}
