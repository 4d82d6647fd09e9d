/*
 * Stand-in for the outside context-service SDK (no registry serves it): a client could not be set
 * up (for example init without connection data).
 */
package com.cisco.thunderhead.errors;

public class ApiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ApiException(String message)
	{
		super(message);
	}
}
