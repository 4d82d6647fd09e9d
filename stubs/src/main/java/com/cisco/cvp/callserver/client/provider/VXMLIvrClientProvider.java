/*
 * Stand-in for the outside call-server messaging library (no registry serves it): this
 * server's end of the link to the call servers. It listens on the IVR port on this machine and
 * passes each event read from an inbound connection to the handler (replies to this server's
 * requests come back on the request's own connection, so whatever arrives here is out of
 * sequence). It also holds the port call servers listen on: the property IVR.CallServerPort
 * (default 8001), read at init().
 */
package com.cisco.cvp.callserver.client.provider;

import com.cisco.ccbu.infra.properties.PropertyManager;
import com.cisco.cvp.callserver.event.IVREvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VXMLIvrClientProvider
{
	private static final Logger LOG = Logger.getLogger(VXMLIvrClientProvider.class.getName());

	private final Subsystem subsystem;
	private final Set<Socket> inbound = ConcurrentHashMap.newKeySet();
	private OutOfSequenceHandler handler;
	private int port;
	private int callServerPort;
	private ServerSocket listener;
	private InetAddress addr;

	public VXMLIvrClientProvider(Subsystem subsystem)
	{
		this.subsystem = subsystem;
	}

	public void setHandler(OutOfSequenceHandler handler)
	{
		this.handler = handler;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void init() throws IOException
	{
		callServerPort = (int) PropertyManager.getLongProperty("IVR.CallServerPort", 8001);
		try
		{
			addr = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			addr = InetAddress.getLoopbackAddress();
		}
		listener = new ServerSocket(port);
		subsystem.execute(this::accept);
	}

	public InetAddress getAddr()
	{
		return addr;
	}

	public int getCallServerPort()
	{
		return callServerPort;
	}

	/**
	 * Stops listening. A graceful shutdown lets open inbound connections run to their end;
	 * otherwise they are closed too.
	 */
	public void shutdown(boolean graceful) throws IOException
	{
		listener.close();
		if (!graceful)
		{
			for (Socket socket : inbound)
			{
				socket.close();
			}
		}
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				inbound.add(socket);
				subsystem.execute(() -> read(socket));
			}
			catch (IOException e)
			{
				if (!listener.isClosed())
				{
					LOG.log(Level.WARNING, "IVR listener on port " + port, e);
				}
			}
		}
	}

	private void read(Socket socket)
	{
		try (Socket s = socket; ObjectInputStream in = IVREvent.input(s.getInputStream()))
		{
			while (true)
			{
				IVREvent event = (IVREvent) in.readObject();
				if (handler != null)
				{
					handler.handleEvent(event);
				}
			}
		}
		catch (EOFException e)
		{
			// the call server closed the connection
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			if (!listener.isClosed())
			{
				LOG.log(Level.WARNING, "inbound IVR connection from " + socket.getRemoteSocketAddress(), e);
			}
		}
		finally
		{
			inbound.remove(socket);
		}
	}
}
