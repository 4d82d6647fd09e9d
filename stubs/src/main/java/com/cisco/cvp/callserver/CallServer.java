/*
 * Stand-in for the call server (it commands the contact centre's other machines and can't be had
 * here). It listens on the call servers' port of this machine (the port given on the command line,
 * else IVR.CallServerPort of the server's properties, default 8001), logs each event it receives
 * with the values sent, and answers the events this server waits on with a reply built from the
 * event: a new call gets its first run-script request; a run-script result gets the call's next
 * request when it carries no error, else an acknowledgement; a label request gets its new call
 * back. Event reports get no answer and end the call's script.
 */
package com.cisco.cvp.callserver;

import com.cisco.ccbu.infra.properties.PropertyManager;
import com.cisco.cvp.callserver.client.event.ClientEvent;
import com.cisco.cvp.callserver.client.event.ClientIcmLabelRequestEvent;
import com.cisco.cvp.callserver.client.event.ClientNewCallEvent;
import com.cisco.cvp.callserver.client.event.ClientReplyEvent;
import com.cisco.cvp.callserver.client.event.ClientRunScriptResultEvent;
import com.cisco.cvp.callserver.event.CSEvent;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.callserver.ged125.Acknowledge;
import com.cisco.cvp.callserver.ged125.GedMessage;
import com.cisco.cvp.callserver.ged125.RunScriptRequest;
import com.cisco.cvp.callserver.ged125.RunScriptResult;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallServer implements Closeable
{
	private static final Logger LOG = Logger.getLogger(CallServer.class.getName());

	private final ServerSocket listener;

	private final Thread acceptor;

	/**
	 * The run-script requests sent so far, by the call's session id.
	 */
	private final Map<String, Integer> requests = Collections.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * Starts listening on the port.
	 */
	public CallServer(int port) throws IOException
	{
		listener = new ServerSocket(port);
		acceptor = daemon(this::accept);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : (int) PropertyManager.getLongProperty("IVR.CallServerPort", 8001);
		new CallServer(port);
		LOG.info("Call server listening on port " + port);
		Thread.currentThread().join();
	}

	/**
	 * Stops listening; the port is free once this returns.
	 */
	public void close() throws IOException
	{
		listener.close();
		try
		{
			acceptor.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				daemon(() -> serve(socket));
			}
			catch (IOException e)
			{
				if (!listener.isClosed())
					LOG.log(Level.WARNING, "call server port " + listener.getLocalPort(), e);
			}
		}
	}

	/**
	 * Reads the events of one connection until the sender closes it, and answers each one that
	 * waits for a reply on that connection.
	 */
	private void serve(Socket socket)
	{
		try (Socket s = socket; ObjectInputStream in = IVREvent.input(s.getInputStream()))
		{
			ObjectOutputStream out = null;
			while (true)
			{
				IVREvent event = (IVREvent) in.readObject();
				LOG.info("Received " + event.getTrace());
				IVREvent reply = reply(event);
				if (reply != null)
				{
					if (out == null)
						out = new ObjectOutputStream(s.getOutputStream());
					out.writeObject(reply);
					out.flush();
					LOG.info("Replied " + reply.getTrace());
				}
			}
		}
		catch (EOFException e)
		{
			// the sender closed the connection
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			LOG.log(Level.WARNING, "connection from " + socket.getRemoteSocketAddress(), e);
		}
	}

	/**
	 * The answer to an event, or null for one that waits for none.
	 */
	private IVREvent reply(IVREvent event)
	{
		String call = event.get_SessionId();
		ClientEvent request = event.getMessage();
		GedMessage answer;
		if (request instanceof ClientNewCallEvent)
		{
			requests.put(call, 1);
			answer = new RunScriptRequest(1);
		}
		else if (request instanceof ClientRunScriptResultEvent && ((RunScriptResult) request.getMessage()).get_resultCode() == 0)
		{
			answer = new RunScriptRequest(requests.merge(call, 1, Integer::sum));
		}
		else if (request instanceof ClientRunScriptResultEvent)
		{
			requests.remove(call);
			answer = new Acknowledge();
		}
		else if (request instanceof ClientIcmLabelRequestEvent)
		{
			answer = request.getMessage();
		}
		else
		{
			requests.remove(call);
			return null;
		}
		IVREvent reply = CSEvent.factory.newIVREventInstance();
		reply.set_SessionId(call);
		reply.setMessage(new ClientReplyEvent(request, answer));
		return reply;
	}

	private static Thread daemon(Runnable task)
	{
		Thread thread = new Thread(task, "call server");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
