package com.lanrenor.server.voiceElement.record;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

/*********************************************************************
 * Handles SFTP protocol to transfer the recording audio files to
 * the client's servers using SFTP.
 ********************************************************************/

public class SFTPClient implements Runnable {

	// variables
	private String host = null;
	/**
	 * Always replaced by the constructor, which sets every field or throws, so a built instance
	 * never keeps 22 from here.
	 */
	private int portNumber = 22;
	private String userName = null;
	private String password = null;
	private Session session = null;
	private ChannelSftp sftpChannel = null;
	private String destinationPath = null;
	private String sourceContent = null;

	/*****************************************************************
	 * Constructor.
	 * 
	 * @param host
	 *            SFTP host name
	 * @param portNumber
	 *            port number
	 * @param userName
	 *            user name
	 * @param password
	 *            password
	 * @param destinationPath
	 *            SFTP destination path
	 * @param sourceContent
	 *            audio content
	 ****************************************************************/
	public SFTPClient(String host, int portNumber, String userName, String password, String destinationPath, String sourceContent)
	        throws SFTPClientException {
		// All six values are checked before the object is usable, so a built instance never holds
		// a blank string.
		this.validatAndSet(host, portNumber, userName, password, destinationPath, sourceContent);
	}

	/*****************************************************************
	 * Validates the parameters and set them to instance variables.
	 * 
	 * @param host
	 * @param portNumber
	 * @param userName
	 * @param password
	 * @param destinationPath
	 * @param sourceContent
	 * @throws SFTPClientException
	 ****************************************************************/
	private void validatAndSet(String host, int portNumber, String userName, String password, String destinationPath, String sourceContent)
	        throws SFTPClientException {
		// check parameters
		if (StringUtils.isBlank(host)) {
			// Checks run in parameter order, so the first blank or invalid value decides which
			// message is thrown.
			throw new SFTPClientException(SFTPConstants.HOST_ERROR);
		}
		this.host = host;

		// Rejects negative ports and ports above 65536.
		if (portNumber < 0 || portNumber > 65536) {
			throw new SFTPClientException(SFTPConstants.PORT_ERROR);
		}
		this.portNumber = portNumber;

		if (StringUtils.isBlank(userName)) {
			throw new SFTPClientException(SFTPConstants.USERNAME_ERROR);
		}
		this.userName = userName;

		if (StringUtils.isBlank(password)) {
			throw new SFTPClientException(SFTPConstants.PASSWORD_ERROR);
		}
		this.password = password;

		if (StringUtils.isBlank(destinationPath)) {
			throw new SFTPClientException(SFTPConstants.DEST_PATH_ERROR);
		}
		this.destinationPath = destinationPath;

		if (StringUtils.isBlank(sourceContent)) {
			throw new SFTPClientException(SFTPConstants.CONTENT_PATH_ERROR);
		}
		this.sourceContent = sourceContent;
	}

	/*****************************************************************
	 * SFTP transfer
	 ****************************************************************/
	@Override
	public void run() {
		// An SFTPClientException is only traced here, so a thread running this client never sees
		// the failure; call sftpTransfer directly to get the exception.
		try {
			sftpTransfer();
		} catch (SFTPClientException e) {
			SvcMgrUtil.getSvcMgr().trace("MESSAGE", e.getMessage());
		}
	}

	/*****************************************************************
	 * SFTP transfer
	 * 
	 * @throws SFTPClientException
	 ****************************************************************/
	public void sftpTransfer() throws SFTPClientException {
		// createSession must have connected first; otherwise createChannel throws SESSION_NULL,
		// which none of the catches below take, so it leaves after disconnect runs.
		SFTPClientException sce = null;
		try {

			// connect
			this.createChannel();

			// initialize channel
			this.initializeSFTPChannel();
		} catch (UnsupportedEncodingException e) {
			// The content is turned into bytes with ISO-8859-1, one byte per char up to U+00FF. It
			// must hold the file bytes decoded the same way, and chars above U+00FF become '?'.
			sce = new SFTPClientException(SFTPConstants.ENCODING_ERROR, e);
		} catch (SftpException e) {
			sce = new SFTPClientException(SFTPConstants.SFTP_CHANNEL_ERROR, e);
		} catch (JSchException e) {
			sce = new SFTPClientException(SFTPConstants.SESSION_ERROR, e);
		} finally {
			// Runs on every path, so each transfer ends the session; call createSession again
			// before another transfer on this instance.
			this.disconnect();
		}

		// check for exceptions
		if (sce != null) {
			// Thrown only after disconnect, carrying the mapped message with the JSch or encoding
			// exception as its cause.
			throw sce;
		}
	}

	/*****************************************************************
	 * Creates a new session
	 * 
	 * @param timeOutMiliSeconds
	 *            connect timeout in milliseconds
	 * @throws SFTPClientException
	 ****************************************************************/
	public void createSession(int timeOutMiliSeconds) throws SFTPClientException {
		// The timeout is in milliseconds and goes to connect; SFTPConstants.TIMEOUT_MILISECS holds
		// 5000, that is 5 seconds.
		try {
			JSch jsch = new JSch();
			this.session = jsch.getSession(this.userName, this.host, this.portNumber);
			// check session
			if (this.session == null) {
				throw new SFTPClientException(SFTPConstants.SESSION_NULL);
			}

			// set config preferences
			this.session.setConfig(SFTPConstants.STRICT_HOST_KEY_CHECKING, SFTPConstants.STRICT_HOST_KEY_NO);

			// set password
			this.session.setPassword(this.password);

			// timeout
			this.session.connect(timeOutMiliSeconds);
		} catch (JSchException e) {
			// Closes a half-open session before rethrowing; the field still refers to the
			// disconnected session.
			this.disconnectSession();
			throw new SFTPClientException(SFTPConstants.SESSION_ERROR, e);
		}
	}

	/*****************************************************************
	 * disconnect session
	 ****************************************************************/
	private void disconnectSession() {
		// Does nothing when no session exists or it is already down, so disconnect can be called
		// more than once.
		if (this.session != null && this.session.isConnected()) {
			this.session.disconnect();
		}
	}

	/*****************************************************************
	 * Creates the channel
	 * 
	 * @throws JSchException
	 * @throws SFTPClientException
	 ****************************************************************/
	private void createChannel() throws JSchException, SFTPClientException {
		// check session
		if (this.session == null) {
			// createSession has to run before this.
			throw new SFTPClientException(SFTPConstants.SESSION_NULL);
		}

		// create channel
		Channel channel = this.session.openChannel(SFTPConstants.SFTP);

		// check channel
		if (channel == null) {
			throw new SFTPClientException(SFTPConstants.CHANNEL_NULL);
		}

		// connect
		channel.connect();

		// initial channel
		if (channel instanceof ChannelSftp) {
			this.sftpChannel = (ChannelSftp) channel;
		}
	}

	/*****************************************************************
	 * Exit the channel.
	 **************************************************************/
	private void exitChannel() {
		// Does nothing when no channel was opened or it is already closed.
		if (this.sftpChannel != null && this.sftpChannel.isConnected()) {
			this.sftpChannel.exit();
		}
	}

	/*****************************************************************
	 * Disconnect the session
	 **************************************************************/
	public void disconnect() {

		// exit channel
		this.exitChannel();

		// disconnect session
		this.disconnectSession();
	}

	/**************************************************************
	 * Initializes the SFTP channel to transfer the file over the destination
	 * 
	 * @throws SftpException
	 * @throws UnsupportedEncodingException
	 *************************************************************/
	private void initializeSFTPChannel() throws SftpException, UnsupportedEncodingException {

		// create the input stream
		ByteArrayInputStream bais = new ByteArrayInputStream(sourceContent.getBytes(SFTPConstants.ISO_8859_1));

		// copy the file
		this.sftpChannel.put(bais, this.destinationPath);
	}
}
