/*
 * Copies the test home, deletes its global configuration file and starts the server on a free
 * port. Tomcat still starts, and a call request is then answered 503 with the start-up error
 * naming the missing file.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A home without its global configuration: every request gets the start-up error.
 */
class BrokenHomeTest
{
	@TempDir
	Path home;

	@Test
	void missingGlobalConfigurationIsAnsweredWithTheStartUpError() throws Exception
	{
		TestHome.copy(home);
		Files.delete(home.resolve("conf/global.properties"));
		// Port 0 lets Tomcat take a free port; TestHome.get is handed the Tomcat instance so it
		// can reach that port.
		Tomcat tomcat = ServerLauncher.start(home.toString(), 0);
		try
		{
			TestHome.Answer answer = TestHome.get(tomcat, "?application=Sample");
			assertEquals(503, answer.status);
			assertTrue(answer.body.contains("global configuration file"), answer.body);
			assertTrue(answer.body.contains("is missing"), answer.body);
		}
		finally
		{
			tomcat.stop();
		}
	}
}
