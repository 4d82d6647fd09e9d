package com.lanrenor.server.voiceElement.record;

/***************************************************************
 * Constants for SFTPClient.java
 * 
 **************************************************************/
public class SFTPConstants {

	// strict host key checking
	public static final String STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";

	// strict host key check value
	public static final String STRICT_HOST_KEY_NO = "no";

	// SFTP protocol identifier
	public static final String SFTP = "sftp";

	// session error
	public static final String SESSION_ERROR = "Problem in creating the Session.";

	// session null
	public static final String SESSION_NULL = "Session is null.";

	// channel null
	public static final String CHANNEL_NULL = "Channel is null.";

	// file copy error
	public static final String SFTP_CHANNEL_ERROR = "Problem in transfering file over SFTP channel";

	// host name error
	public static final String HOST_ERROR = "host must not be null or empty.";

	// port number
	public static final String PORT_ERROR = "port out of range.";

	// user name error
	public static final String USERNAME_ERROR = "user name must not be null or empty.";

	// password error
	public static final String PASSWORD_ERROR = "password must not be null or empty.";

	// destination path error
	public static final String DEST_PATH_ERROR = "destination path not be null or empty.";

	// content not found error
	public static final String CONTENT_PATH_ERROR = "content not be null or empty.";

	// fail to copy audio files
	public static final String COPY_ERROR = "Fail to copy the record.";

	// encoding error
	public static final String ENCODING_ERROR = "encoding is unsupported.";

	// ISO-8859-1
	public static final String ISO_8859_1 = "ISO-8859-1";

	// default timeout to 5 seconds
	public static final int TIMEOUT_MILISECS = 5000;
}
