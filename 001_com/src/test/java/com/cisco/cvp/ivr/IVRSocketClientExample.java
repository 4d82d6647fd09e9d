package com.cisco.cvp.ivr;

import com.cisco.ccbu.infra.properties.PropertyManager;
import com.cisco.cvp.callserver.CallServer;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.callserver.transport.ConnectionInfo;
import com.cisco.cvp.ivr.microapp.RunScriptResult;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An example of IVRSocketClient's calls, as the service that takes calls from a call server
 * makes them. It starts the call server's stand-in on IVR.CallServerPort, sends each call to it
 * and prints the replies; then it stops the stand-in and sends the calls again, which now end in
 * the client's timeout path. Run it as the README says.
 */
public class IVRSocketClientExample
{
	public static void main(String[] args) throws Exception
	{
		// The call server listens on IVR.CallServerPort, or on 8001 when that property is unset.
		CallServer callServer = new CallServer((int) PropertyManager.getLongProperty("IVR.CallServerPort", 8001));
		IVRSocketClient client = new IVRSocketClient();
		client.init();
		System.out.println("With the call server:");
		sendCalls(client);
		// Closing it before the second round sends every call below down the client's timeout
		// path.
		callServer.close();
		System.out.println("With the call server stopped:");
		sendCalls(client);
		client.shutDownSocketCOnnection();
	}

	private static void sendCalls(IVRSocketClient client)
	{
		ConnectionInfo callServer = new ConnectionInfo();
		callServer.setRemoteAddress(InetAddress.getLoopbackAddress());
		// The call's id matches CALL_ID in the requests below. It has no HTTP session, and its
		// connection points at loopback.
		IVRCall call = new IVRCall("call-1", null, callServer);
		print("CALL_NEW", client.sendCallNewRequest(request("PRIMARY", "localhost", "CALL_ID", "call-1",
				"CALL_LEGID", "leg-1", "CALL_DNIS", "8005", "CALL_ANI", "sip:4085551234@gateway")));
		print("RUN_SCRIPT_RESULT", client.sendCallResult(request("CALL_ID", "call-1", "CALL_SEQ_NUM", "2",
				"CALLCED", "1234", "FROM_EXTVXML0", "balance", "PODID", "pod-7"), new VXMLResponse(Response.Type.GS),
				false, new ErrCode(0), call));
		print("RUN_SCRIPT_RESULT of a microapp error",
				client.sendVxmlCallResult(new RunScriptResult("call-1", "8005", new ErrCode(3), false, null), call));
		print("ICM label request", client.sendClientICMLabelRequestEvent(new Object[] {"call-1", "leg-1", "8005", "4085551234"}));
		client.sendEventReport("call-1", "leg-1", "8005", "4085551234", true);
		System.out.println("  EVENT_REPORT (ANSWER, DISCONNECT): no reply is awaited");
	}

	private static void print(String call, IVREvent reply)
	{
		System.out.println("  " + call + " -> " + (reply == null ? "null" : reply.getTrace()));
	}

	/**
	 * A request that carries the given parameters (name, value, name, value, ...).
	 */
	static HttpServletRequest request(String... nameValues)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			parameters.put(nameValues[i], nameValues[i + 1]);
		// Only getParameter answers, from the map. Every other method returns null, so a method
		// with a primitive return type would throw NullPointerException when unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
	}
}
