package com.lanrenor.server.voiceElement.record;

/***************************************************************
 * Custom exception for SFTPClient.java
 **************************************************************/

public class SFTPClientException extends Exception {

	// Generate serial version Id
	private static final long serialVersionUID = 1L;

	/**********************************************************
	 * Constructor for exception
	 * 
	 * @param msg
	 *            error message
	 * @param th
	 *            inherited throwable
	 *********************************************************/
	public SFTPClientException(String msg, Throwable th) {
		// Keeps the JSch or encoding exception as the cause, so its stack trace survives the
		// mapping.
		super(msg, th);
	}

	/**********************************************************
	 * Constructor for exception
	 * 
	 * @param msg
	 *            error message
	 *********************************************************/
	public SFTPClientException(String msg) {
		// For validation failures and null session or channel, where there is no underlying
		// exception.
		super(msg);
	}

}
