/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the ECC array items
 * of a message.
 */
package com.cisco.cvp.callserver.ged125;

import java.io.Serializable;
import java.util.ArrayList;

public class ECCArrayItems implements Serializable
{
	private final ArrayList<ECCArrayItem> items = new ArrayList<ECCArrayItem>();

	public void addECCArrayItem(ECCArrayItem item)
	{
		items.add(item);
	}

	public String toString()
	{
		return items.toString();
	}
}
