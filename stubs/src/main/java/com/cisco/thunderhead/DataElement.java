/*
 * Stand-in for the outside context-service SDK (no registry serves it): one key/value item of a
 * POD or customer. Two elements are equal when their keys are equal, so adding a set of new
 * elements to a set that already holds the same keys keeps the new values.
 */
package com.cisco.thunderhead;

public class DataElement
{
	private final String dataKey;
	private final Object dataValue;

	public DataElement(String dataKey, Object dataValue)
	{
		this.dataKey = dataKey;
		this.dataValue = dataValue == null ? "" : dataValue;
	}

	public String getDataKey()
	{
		return dataKey;
	}

	public Object getDataValue()
	{
		return dataValue;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof DataElement && dataKey.equals(((DataElement) other).dataKey);
	}

	@Override
	public int hashCode()
	{
		return dataKey.hashCode();
	}

	@Override
	public String toString()
	{
		return dataKey + "=" + dataValue;
	}
}
