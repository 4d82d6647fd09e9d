/*
 * Stand-in for the outside call-server messaging library (no registry serves it): sends one
 * request event to the call server at the event's address (this machine when it has none), on
 * the call servers' port the provider holds, over a new TCP connection. executeIvrEvent() waits
 * up to the timeout for the reply on that connection (a call server that can't be reached gives
 * no reply either); sendEvent() does not wait.
 */
package com.cisco.cvp.callserver.client.pool;

import com.cisco.cvp.callserver.client.provider.VXMLIvrClientProvider;
import com.cisco.cvp.callserver.event.IVREvent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VXMLIvrClient
{
	/**
	 * Set once the client has left the client manager.
	 */
	public final AtomicBoolean isDeleted = new AtomicBoolean();

	private VXMLIvrClientProvider provider;
	private IVREvent request;
	private int timeout;
	private long delay;

	public void setProvider(VXMLIvrClientProvider provider)
	{
		this.provider = provider;
	}

	public void setRequest(IVREvent request)
	{
		this.request = request;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Sends the request and returns the reply, or null when none came within the timeout.
	 */
	public IVREvent executeIvrEvent() throws IOException
	{
		long start = System.currentTimeMillis();
		try (Socket socket = send(request))
		{
			socket.setSoTimeout(timeout);
			return (IVREvent) IVREvent.input(socket.getInputStream()).readObject();
		}
		catch (SocketTimeoutException | ConnectException e)
		{
			return null;
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
		finally
		{
			delay = System.currentTimeMillis() - start;
		}
	}

	public void sendEvent(IVREvent event) throws IOException
	{
		send(event).close();
	}

	/**
	 * Milliseconds the last executeIvrEvent() waited.
	 */
	public long getDelay()
	{
		return delay;
	}

	public void cleanup()
	{
		provider = null;
		request = null;
		timeout = 0;
	}

	private Socket send(IVREvent event) throws IOException
	{
		InetAddress to = event.getConnectionInfo() == null || event.getConnectionInfo().getRemoteAddress() == null
				? InetAddress.getLoopbackAddress() : event.getConnectionInfo().getRemoteAddress();
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(to, provider.getCallServerPort()), timeout);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(event);
			out.flush();
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}
}
