/*
 * Stand-in for the outside context-service SDK (no registry serves it): a customer record, an id
 * and data elements. No element creates customers; the in-memory store loads them from its seed
 * file (see client.MemoryStore).
 */
package com.cisco.thunderhead.customer;

import com.cisco.thunderhead.ContextBean;
import com.cisco.thunderhead.DataElement;

import java.util.Set;
import java.util.UUID;

public class Customer extends ContextBean
{
	private final UUID customerId;

	public Customer(UUID customerId, Set<DataElement> dataElements)
	{
		super(dataElements);
		this.customerId = customerId;
	}

	public UUID getCustomerId()
	{
		return customerId;
	}

	@Override
	public String toString()
	{
		return "Customer[id=" + customerId + ", dataElements=" + getDataElements() + "]";
	}
}
