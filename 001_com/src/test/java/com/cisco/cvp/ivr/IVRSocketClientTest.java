/*
 * Setup runs once: two free ports are chosen, a temporary home gets conf/vxml.properties with
 * those ports and IVR.SSTimeoutSecs=2, then IVRPropManager and the shared client are initialised
 * in that order. Each test then gets its own CallServer on the chosen port and closes it
 * afterwards. The tests check the reply through its getTrace text, or check for null when no call
 * server answers.
 */
package com.cisco.cvp.ivr;

import static com.cisco.cvp.ivr.IVRSocketClientExample.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.cvp.callserver.CallServer;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.callserver.transport.ConnectionInfo;
import com.cisco.cvp.ivr.microapp.RunScriptResult;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IVRSocketClient against the call server's stand-in on this machine: one call per message kind
 * that waits for a reply, and the timeout path when the call server is stopped.
 */
class IVRSocketClientTest
{
	/**
	 * One client serves every test and is initialised once in start; between tests only the
	 * CallServer behind it changes.
	 */
	private static final IVRSocketClient client = new IVRSocketClient();
	/**
	 * Static because the static start method picks it once, and each startCallServer binds a new
	 * CallServer to the same port.
	 */
	private static int callServerPort;
	private CallServer callServer;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		int ivrPort;
		// Both sockets bind port 0 at the same time, so the system gives two different free ports;
		// the try closes both, which frees the ports for the client and the call server.
		try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0))
		{
			ivrPort = free.getLocalPort();
			callServerPort = free2.getLocalPort();
		}
		Files.createDirectories(home.resolve("conf"));
		// IVR.CallServerPort must equal callServerPort, the port every startCallServer binds, or
		// the client would send to a port where nothing listens.
		Files.writeString(home.resolve("conf/vxml.properties"), "IVR.ServerPort=" + ivrPort
				+ "\nIVR.SSTimeoutSecs=2\nIVR.CallServerPort=" + callServerPort + "\n");
		// Set before IVRPropManager.init and client.init run, so both start with this temporary
		// home and the file just written.
		System.setProperty("lanrenor.home", home.toString());
		IVRPropManager.init();
		client.init();
	}

	@BeforeEach
	void startCallServer() throws Exception
	{
		// A fresh server for each test means the timeout test, which closes its own server, leaves
		// the next test a running one.
		callServer = new CallServer(callServerPort);
	}

	@AfterEach
	void stopCallServer() throws Exception
	{
		// Frees callServerPort so the next test's CallServer can bind it again.
		callServer.close();
	}

	@Test
	void callNewIsAnsweredWithARunScriptRequestForTheCall()
	{
		IVREvent reply = client.sendCallNewRequest(request("PRIMARY", "localhost", "CALL_ID", "c1", "CALL_LEGID", "leg1",
				"CALL_DNIS", "8005", "CALL_ANI", "sip:1234@h"));

		// CALL_ANI "sip:1234@h" comes back as ani=1234, without the sip: prefix or the host; the
		// first script request has seqNo=1 and invokeId=1.
		assertEquals("IVREvent sessionId=c1 ClientReplyEvent sessionId=c1 callId=leg1 dnis=8005 ani=1234 uui=null seqNo=1"
				+ " RunScriptRequest invokeId=1", reply.getTrace());
	}

	@Test
	void runScriptResultIsAnsweredWithTheNextRequestOrWithAnAcknowledgementOfAnError()
	{
		IVRCall call = call("c2");
		// CALL_SEQ_NUM "3" becomes the reply's seqNo=3; no VXMLResponse is passed here.
		IVREvent next = client.sendCallResult(request("CALL_ID", "c2", "CALL_SEQ_NUM", "3"), null, false, new ErrCode(0), call);
		IVREvent ack = client.sendVxmlCallResult(new RunScriptResult("c2", "8005", new ErrCode(3), false, null), call);

		assertEquals("IVREvent sessionId=c2 ClientReplyEvent sessionId=c2 callId=null dnis=null ani=null uui=null seqNo=3"
				+ " RunScriptRequest invokeId=1", next.getTrace());
		// The acknowledgement takes callId and dnis from the RunScriptResult, and its seqNo is 0.
		assertEquals("IVREvent sessionId=c2 ClientReplyEvent sessionId=c2 callId=c2 dnis=8005 ani=null uui=null seqNo=0"
				+ " Acknowledge", ack.getTrace());
	}

	@Test
	void labelRequestIsAnsweredWithItsNewCall()
	{
		// The array is read in this order: session id, leg id, dnis, ani, as the trace's
		// callId=leg3 dnis=8005 ani=1234 shows.
		IVREvent reply = client.sendClientICMLabelRequestEvent(new Object[] {"c3", "leg3", "8005", "1234"});

		assertEquals("IVREvent sessionId=c3 ClientReplyEvent sessionId=c3 callId=leg3 dnis=8005 ani=1234 uui=null seqNo=0"
				+ " NewCall dnis=8005 ani=1234", reply.getTrace());
	}

	@Test
	void withTheCallServerStoppedTheCallsEndInTheTimeoutPath() throws Exception
	{
		callServer.close();

		// With nothing listening, the two calls that await a reply return null after the timeout;
		// a one-element array is enough for the label request.
		assertNull(client.sendCallNewRequest(request("PRIMARY", "localhost", "CALL_ID", "c4")));
		assertNull(client.sendClientICMLabelRequestEvent(new Object[] {"c4"}));
		// sendCallResult returns a ClientDisconnectEvent with causeCode=4 instead of null, so the
		// call still gets an answer.
		assertEquals("IVREvent sessionId=c4 ClientDisconnectEvent sessionId=c4 callId=null dnis=null ani=null uui=null"
				+ " seqNo=0 Disconnect causeCode=4",
				client.sendCallResult(request("CALL_ID", "c4", "CALL_SEQ_NUM", "1"), null, false, new ErrCode(0), call("c4")).getTrace());
	}

	/**
	 * The call's connection points at the loopback address, the machine where the CallServer
	 * listens.
	 */
	private static IVRCall call(String id)
	{
		ConnectionInfo to = new ConnectionInfo();
		to.setRemoteAddress(InetAddress.getLoopbackAddress());
		return new IVRCall(id, null, to);
	}
}
