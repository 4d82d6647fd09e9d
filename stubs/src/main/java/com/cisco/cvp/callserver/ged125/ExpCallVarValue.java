/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the value of a
 * single (not array) ECC variable.
 */
package com.cisco.cvp.callserver.ged125;

public class ExpCallVarValue extends ECCVariable
{
	public ExpCallVarValue(ECCVarType type, String value)
	{
		super(type, value);
	}
}
