/*
 * Stand-in for the outside licence library (no registry serves it). Its licence server always
 * refuses: see LicenseSource.
 */
package com.macrovision.flexlm;

public class FlexlmException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FlexlmException(String message)
	{
		super(message);
	}
}
