/*
 * Stand-in for the outside call-server messaging library (no registry serves it): one item of an ECC
 * array variable.
 */
package com.cisco.cvp.callserver.ged125;

import java.io.Serializable;

public class ECCArrayItem implements Serializable
{
	private final int index;
	private final ECCVarType type;
	private final String value;

	public ECCArrayItem(int index, ECCVarType type, String value)
	{
		this.index = index;
		this.type = type;
		this.value = value;
	}

	public String toString()
	{
		return type + "[" + index + "]=" + value;
	}
}
