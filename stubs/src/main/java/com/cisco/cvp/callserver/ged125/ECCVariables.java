/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the ECC variables of
 * a message.
 */
package com.cisco.cvp.callserver.ged125;

import java.io.Serializable;
import java.util.ArrayList;

public class ECCVariables implements Serializable
{
	private final ArrayList<ECCVariable> variables = new ArrayList<ECCVariable>();

	public void addECCVariable(ECCVariable variable)
	{
		variables.add(variable);
	}

	public String toString()
	{
		return variables.toString();
	}
}
