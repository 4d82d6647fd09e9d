/*
 * Stand-in for the outside call-server messaging library (no registry serves it): one event between this
 * server and a call server: the call's session id and one client event. It travels in Java
 * serialization; the address it goes to stays behind. Inbound streams only accept this
 * library's own classes.
 */
package com.cisco.cvp.callserver.event;

import com.cisco.cvp.callserver.client.event.ClientEvent;
import com.cisco.cvp.callserver.transport.ConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class IVREvent extends CSEvent
{
	private static final ObjectInputFilter ONLY_EVENTS = ObjectInputFilter.Config.createFilter(
			"maxdepth=20;com.cisco.cvp.callserver.**;java.lang.Enum;java.util.ArrayList;java.lang.Object;!*");

	private String sessionId;
	private transient ConnectionInfo connectionInfo;
	private ClientEvent message;

	public void set_SessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String get_SessionId()
	{
		return sessionId;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo)
	{
		this.connectionInfo = connectionInfo;
	}

	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}

	public void setMessage(ClientEvent message)
	{
		this.message = message;
	}

	public ClientEvent getMessage()
	{
		return message;
	}

	public String getTrace()
	{
		return "IVREvent sessionId=" + sessionId + (message == null ? "" : " " + message.getTrace());
	}

	/**
	 * A stream to read events from; it refuses any other class.
	 */
	public static ObjectInputStream input(InputStream in) throws IOException
	{
		ObjectInputStream stream = new ObjectInputStream(in);
		stream.setObjectInputFilter(ONLY_EVENTS);
		return stream;
	}
}
