/*
 * Checks the timeout rule for IVR calls held in the shared static Controller.sessionMapIVR by
 * running one cleaning pass directly on the test thread. Sessions are dynamic proxies whose
 * last-access time the test sets, so each call's age is known. The test expects a call idle past
 * the configured timeout to be removed from the map and its session invalidated, while calls made
 * or touched recently stay.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.cvp.ivr.IVRCall;
import com.cisco.cvp.ivr.IVRPropManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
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
	/**
	 * Ids of sessions on which invalidate was called, filled by the proxy handler from whichever
	 * thread calls it.
	 */
	private final Set<String> ended = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> lastRequest = new ConcurrentHashMap<>();

	@Test
	void aStaleCallIsRemovedAndItsSessionEndedAFreshOrActiveOneStays(@TempDir Path home) throws Exception
	{
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/vxml.properties"), "IVR.VBCallTimeoutMsecs=300\n");
		// The property is set before IVRPropManager.init so that init sees this temporary home and
		// its 300 ms timeout.
		System.setProperty("lanrenor.home", home.toString());
		IVRPropManager.init();
		CallSessionCleanerThread cleaner = new CallSessionCleanerThread();
		Controller.sessionMapIVR.put("stale", new IVRCall("stale", session("s1"), null));
		Controller.sessionMapIVR.put("active", new IVRCall("active", session("s3"), null));
		// 400 ms exceeds the 300 ms timeout, so s1 and s3 are now about 100 ms past it, while s2
		// starts fresh after the sleep.
		Thread.sleep(400);
		Controller.sessionMapIVR.put("fresh", new IVRCall("fresh", session("s2"), null));
		// Moves s3's last access to now, so "active" stays even though it was added with "stale".
		lastRequest.put("s3", System.currentTimeMillis());

		// Calls run on this thread rather than starting a thread, so the pass is finished before
		// the assertions.
		cleaner.run();

		assertEquals(Set.of("fresh", "active"), Controller.sessionMapIVR.keySet());
		assertEquals(Set.of("s1"), ended);
		// The map is static and shared, so it is emptied to keep these calls out of other tests.
		Controller.sessionMapIVR.clear();
	}

	/**
	 * A session that notes its id in {@link #ended} when it is invalidated, and was last requested
	 * when it was made or at the time in {@link #lastRequest}.
	 */
	private HttpSession session(String id)
	{
		lastRequest.put(id, System.currentTimeMillis());
		// The proxy implements only HttpSession, and its handler answers just three methods.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) ->
				{
					if ("invalidate".equals(method.getName()))
						ended.add(id);
					// The Long from lastRequest is unboxed to the long that getLastAccessedTime
					// declares.
					if ("getLastAccessedTime".equals(method.getName()))
						return lastRequest.get(id);
					// Every other method gets null; that suits void methods, but one returning a
					// primitive would fail with a NullPointerException on unboxing.
					return "getId".equals(method.getName()) ? id : null;
				});
	}
}
