/*
 * Stand-in for the outside call-server messaging library (no registry serves it): one ECC variable and
 * its value.
 */
package com.cisco.cvp.callserver.ged125;

import java.io.Serializable;

public abstract class ECCVariable implements Serializable
{
	private final ECCVarType type;
	private final String value;

	protected ECCVariable(ECCVarType type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public String toString()
	{
		return type + "=" + value;
	}
}
