package com.cisco.cvp.ivr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.cvp.callserver.event.CSEvent;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.callserver.transport.ConnectionInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IVRSocketClient against a call server played by the test on this machine.
 */
class IVRSocketClientTest
{
	private static final IVRSocketClient client = new IVRSocketClient();
	private static ServerSocket callServer;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		callServer = new ServerSocket(0);
		int ivrPort;
		try (ServerSocket free = new ServerSocket(0))
		{
			ivrPort = free.getLocalPort();
		}
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/vxml.properties"), "IVR.ServerPort=" + ivrPort
				+ "\nIVR.SSTimeoutSecs=2\nIVR.CallServerPort=" + callServer.getLocalPort() + "\n");
		System.setProperty("lanrenor.home", home.toString());
		IVRPropManager.init();
		client.init();
	}

	@Test
	void callNewGoesToTheCallServerAndItsReplyComesBack() throws Exception
	{
		FutureTask<IVREvent> sent = callServer(true);
		IVREvent reply = client.sendCallNewRequest(request(Map.of("PRIMARY", "localhost", "CALL_ID", "c1",
				"CALL_DNIS", "8005", "CALL_ANI", "sip:1234@h")));

		assertEquals("reply to c1", reply.get_SessionId());
		String trace = sent.get(5, TimeUnit.SECONDS).getTrace();
		assertTrue(trace.contains("ClientNewCallEvent") && trace.contains("dnis=8005 ani=1234 "), trace);
	}

	@Test
	void callResultWithNoReplyBecomesDisconnectWithCause4() throws Exception
	{
		FutureTask<IVREvent> sent = callServer(false);
		ConnectionInfo to = new ConnectionInfo();
		to.setRemoteAddress(InetAddress.getLoopbackAddress());
		IVREvent result = client.sendCallResult(request(Map.of("CALL_ID", "c2", "CALL_SEQ_NUM", "1")), null, false,
				new ErrCode(0), new IVRCall("c2", null, to));

		assertTrue(sent.get(5, TimeUnit.SECONDS).getTrace().contains("RunScriptResult"));
		assertTrue(result.getTrace().contains("ClientDisconnectEvent sessionId=c2")
				&& result.getTrace().contains("Disconnect causeCode=4"), result.getTrace());
	}

	/**
	 * Takes one event; replies to it, or keeps silent until the client hangs up.
	 */
	private static FutureTask<IVREvent> callServer(boolean reply)
	{
		FutureTask<IVREvent> task = new FutureTask<IVREvent>(() ->
		{
			try (Socket socket = callServer.accept())
			{
				IVREvent event = (IVREvent) new ObjectInputStream(socket.getInputStream()).readObject();
				if (reply)
				{
					IVREvent answer = CSEvent.factory.newIVREventInstance();
					answer.set_SessionId("reply to " + event.get_SessionId());
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(answer);
					out.flush();
				}
				else
				{
					socket.getInputStream().read();
				}
				return event;
			}
		});
		new Thread(task).start();
		return task;
	}

	private static HttpServletRequest request(Map<String, String> parameters)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
	}
}
