package com.cisco.cvp.ivr.microapp;

import com.cisco.cvp.ivr.VXMLResponse;

/**
 * The response to a call server's request to run a script.
 */
public class RunScriptResponse extends VXMLResponse
{
	public RunScriptResponse(Type type)
	{
		// Adds nothing to VXMLResponse; the type alone tells plain input from speech.
		super(type);
	}
}
