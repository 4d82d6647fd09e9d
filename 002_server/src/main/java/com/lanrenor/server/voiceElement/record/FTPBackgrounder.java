package com.lanrenor.server.voiceElement.record;

import com.lanrenor.server.voiceElement.ElementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPBackgrounder extends Thread
{
	FTPClient	client	= null;

	String filename = null;

	String value = null;
	
	/**
	 * Stores the recording on the FTP server and closes the connection.
	 */
	@Override
	public void run()
	{
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(value.getBytes("ISO-8859-1"));
			boolean stored = client.storeFile(filename, is);
			client.quit();
			is.close();
			if (!stored)
			{
				throw new ElementException ("FTP server refused to store file " + filename + ".");
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			try
			{
				client.disconnect();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	
	public FTPBackgrounder( FTPClient client, String filename, String value )
	{
		this.client = client;
		this.filename = filename;
		this.value = value;
	}


	public static void startFTP( String host, String user, String password, String directory, String fileName,
			String value, boolean doInBG ) throws SocketException, IOException, ElementException
	{
		
		FTPClient ftp = new FTPClient();
		
		// Connect to the remote host
		ftp.connect(host);
		
		// Set up the local network connection for communication over a firewall for putting a file.
		ftp.enterLocalPassiveMode();
		
		// Login and authenticate
		boolean status = ftp.login(user, password);
		if (!status)
		{
			throw new ElementException ("Incorrect ftp username or password.");
		}
		
		// Set binary file type and the transfer mode
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.setFileTransferMode(2);
		
		if (directory != null)
		{
			ftp.changeWorkingDirectory(directory);
		}

		if (doInBG)
		{
			FTPBackgrounder bg = new FTPBackgrounder(ftp, fileName, value);
            bg.start();
		}
		else
		{
			ByteArrayInputStream is = new ByteArrayInputStream(value.getBytes("ISO-8859-1"));
			boolean stored = ftp.storeFile(fileName, is);
			ftp.quit();
			is.close();
			if (!stored)
			{
				throw new ElementException ("FTP server refused to store file " + fileName + ".");
			}
		}
	}
}
