package com.lanrenor.server.licensing;

/**
 * A licence problem that stops start-up; the controller then shows the licence page.
 */
public class LicenseRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * It is unchecked, so it passes out of getInstance without a throws clause.
	 */
	public LicenseRuntimeException(String message)
	{
		super(message);
	}
}
