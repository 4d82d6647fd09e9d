package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.cvp.ivr.IVRCall;
import com.cisco.cvp.ivr.IVRPropManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rule by which CallSessionCleanerThread drops the IVR calls of Controller.sessionMapIVR.
 */
class CallSessionCleanerThreadTest
{
	private final Set<String> ended = ConcurrentHashMap.newKeySet();

	@Test
	void aStaleCallIsRemovedAndItsSessionEndedAFreshOneStays(@TempDir Path home) throws Exception
	{
		Files.createDirectories(home.resolve("conf"));
		// With a 300 ms call timeout, the 400 ms sleep puts the first call past it while the
		// second stays within it.
		Files.writeString(home.resolve("conf/vxml.properties"), "IVR.VBCallTimeoutMsecs=300\n");
		System.setProperty("lanrenor.home", home.toString());
		IVRPropManager.init();
		CallSessionCleanerThread cleaner = new CallSessionCleanerThread();
		// This map is static and shared with Controller, so the test clears it at the end.
		Controller.sessionMapIVR.put("stale", new IVRCall("stale", session("s1"), null));
		Thread.sleep(400);
		Controller.sessionMapIVR.put("fresh", new IVRCall("fresh", session("s2"), null));

		// run is called on this thread for a single pass, so the assertions need no waiting.
		cleaner.run();

		assertEquals(Set.of("fresh"), Controller.sessionMapIVR.keySet());
		assertEquals(Set.of("s1"), ended);
		Controller.sessionMapIVR.clear();
	}

	/**
	 * A session that notes its id in {@link #ended} when it is invalidated.
	 */
	private HttpSession session(String id)
	{
		// Only invalidate and getId are answered, and every other method returns null.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) ->
				{
					if ("invalidate".equals(method.getName()))
						ended.add(id);
					return "getId".equals(method.getName()) ? id : null;
				});
	}
}
