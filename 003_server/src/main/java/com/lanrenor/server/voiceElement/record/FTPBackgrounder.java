/*
 * Uploads a string as a file over FTP, on the calling thread or on a new one. startFTP connects,
 * enters passive mode, logs in, sets binary type and may change directory, then either stores and
 * quits itself, throwing on failure, or hands the logged-in client to an FTPBackgrounder whose run
 * does the same store and quit. In the background case failures are only printed and the
 * connection closed.
 */
package com.lanrenor.server.voiceElement.record;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;

public class FTPBackgrounder extends Thread {
  FTPClient client = null;
  String filename = null;
  String value = null;
  
  public FTPBackgrounder( FTPClient client, String filename, String value ) {
    this.client = client;
    this.filename = filename;
    this.value = value;
  }
  
  public void run() {
    try {
      // ISO-8859-1 turns each char from 0 to 255 into one byte, so a string holding one byte per
      // char converts back unchanged.
      ByteArrayInputStream bais =
          new ByteArrayInputStream(value.getBytes("ISO-8859-1"));
      if ( !client.storeFile(filename, bais) )
        throw new IOException("FTP store failed: " + client.getReplyString());
      client.quit();
      bais.close();
    } catch ( Throwable e ) {
      e.printStackTrace();
      try {
        if ( client.isConnected() )
          client.disconnect();
      } catch ( IOException ignored ) {
      }
    }
  }

  public static void startFTP( String host, String user, String password,
                                                        String directory,
                                                        String fileName,
                                                        String value,
                                                        boolean doInBG )
                                            throws SocketException, IOException {
    FTPClient ftp = new FTPClient();
    ftp.connect(host);
    ftp.enterLocalPassiveMode();
    if ( !ftp.login(user,password) ) {
      // The reply is read before disconnecting so the server's message reaches the exception.
      String reply = ftp.getReplyString();
      ftp.disconnect();
      throw new IOException("FTP login failed: " + reply);
    }
    // Binary type keeps the server from altering line endings in the audio bytes.
    ftp.setFileType( FTPClient.BINARY_FILE_TYPE );
    if ( directory != null )
      ftp.changeWorkingDirectory(directory);

    if ( doInBG ) {
      FTPBackgrounder bg = new FTPBackgrounder( ftp, fileName, value );
      bg.start();
    }
    else {
      ByteArrayInputStream bais =
          new ByteArrayInputStream(value.getBytes("ISO-8859-1"));
      if ( !ftp.storeFile(fileName, bais) ) {
        String reply = ftp.getReplyString();
        ftp.disconnect();
        throw new IOException("FTP store failed: " + reply);
      }
      ftp.quit();
      bais.close();
    }
  }
}
