/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the GED-125
 * message with the result of a script the call server asked this server to run: result code,
 * caller-entered digits, whether a new transaction starts, and ECC variables.
 */
package com.cisco.cvp.callserver.ged125;

public class RunScriptResult extends GedMessage
{
	public String _callerEnteredDigits;
	public int _newTransaction;
	private int resultCode;
	private final ECCVariables eccVariables = new ECCVariables();
	private final ECCArrayItems eccArrayItems = new ECCArrayItems();

	public void set_resultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public int get_resultCode()
	{
		return resultCode;
	}

	public ECCVariables get_eccVariables()
	{
		return eccVariables;
	}

	public ECCArrayItems get_eccArrayItems()
	{
		return eccArrayItems;
	}

	public String getTrace()
	{
		return "RunScriptResult resultCode=" + resultCode + " callerEnteredDigits=" + _callerEnteredDigits
				+ " newTransaction=" + _newTransaction + " eccVariables=" + eccVariables
				+ " eccArrayItems=" + eccArrayItems;
	}
}
