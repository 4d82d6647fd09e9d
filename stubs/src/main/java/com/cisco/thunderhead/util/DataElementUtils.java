/*
 * Stand-in for the outside context-service SDK (no registry serves it): turns a key/value map into
 * a mutable set of data elements (a null value becomes "").
 */
package com.cisco.thunderhead.util;

import com.cisco.thunderhead.DataElement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataElementUtils
{
	public static Set<DataElement> convertDataMapToSet(Map<String, Object> data)
	{
		Set<DataElement> set = new HashSet<DataElement>();
		for (Map.Entry<String, Object> entry : data.entrySet())
		{
			set.add(new DataElement(entry.getKey(), entry.getValue()));
		}
		return set;
	}
}
