package com.lanrenor.server.controller;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test base: one server for the test class, started by the class on its own home, and a voice
 * browser that keeps its call's session cookie.
 */
abstract class CallTest
{
	/**
	 * Static, so one folder serves every test of the class and its server.
	 */
	@TempDir
	static Path home;

	static Tomcat tomcat;

	/**
	 * One per test instance. JUnit makes a new instance for each test, so each test starts without
	 * a cookie and with a call of its own.
	 */
	final HttpClient browser = newBrowser();

	/**
	 * A voice browser of its own, for a second call beside the test's.
	 */
	static HttpClient newBrowser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Each subclass sets tomcat when it starts its server.
		tomcat.stop();
	}
}
