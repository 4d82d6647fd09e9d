package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start-up through the Controller in embedded Tomcat, from a copy of the shipped home.
 */
class StartUpTest
{
	@TempDir
	Path home;

	@Test
	void startsThroughEveryStepAndAnswers() throws Exception
	{
		// copy returns the free IVR port it wrote into vxml.properties.
		int ivrPort = TestHome.copy(home);
		Tomcat tomcat = ServerLauncher.start(home.toString(), 0);
		try
		{
			// the Controller answers: no call is under way in this session
			TestHome.Answer answer = TestHome.get(tomcat, "");
			assertEquals(400, answer.status, answer.body);
			assertTrue(answer.body.contains("No call is under way"), answer.body);
			assertFalse(Controller.errorOnInit);

			// the licence step stored the web root, the version file was written,
			// and the IVR client listens on its port
			Properties props = new Properties();
			props.load(Files.newInputStream(home.resolve("conf/lanrenor.properties")));
			// The stored rootPath must equal the canonical form of the root path, not just the
			// same folder under another spelling.
			assertEquals(new File(Controller.getRootPath()).getCanonicalPath(), props.getProperty("rootPath"));
			assertTrue(Files.readString(home.resolve("version.txt")).startsWith("v12"));
			// The constructor connects, so it throws if nothing listens on the port.
			new Socket("localhost", ivrPort).close();
		}
		finally
		{
			tomcat.stop();
		}
	}
}
