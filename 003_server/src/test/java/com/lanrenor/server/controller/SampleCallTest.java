/*
 * The shipped Sample application is driven through its whole call with a cookie-keeping client:
 * welcome page, digit prompt, read-back of the entered digits, then the exit page, each checked by
 * page to be a 200 answer that parses as XML. The test then waits for the activity log to show the
 * read-back's interaction. Finally it checks that the ended call refuses further submits and that
 * an unknown application gets 404.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped sample application, called as a voice browser calls it.
 */
class SampleCallTest
{
	@TempDir
	Path home;

	@Test
	void sampleCallRunsToItsEnd() throws Exception
	{
		TestHome.copy(home);
		Tomcat tomcat = ServerLauncher.start(home.toString(), 0);
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		try
		{
			String welcome = page(TestHome.send(browser, tomcat, "?application=Sample", null));
			assertTrue(welcome.contains("Welcome to the sample application."), welcome);

			String digits = page(TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog="));
			assertTrue(digits.contains("<field name=\"digit_capture_fld\""), digits);

			String readBack = page(TestHome.send(browser, tomcat, "", "digit_capture_fld=1234&confidence=0.9"));
			assertTrue(readBack.contains("You entered 1234."), readBack);

			// the read-back is GetDigits' exit page: its interaction is filed under GetDigits
			String end = page(TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=audio_group%3Ddone_audio_group%3B+"));
			assertTrue(end.contains("<exit/>"), end);
			String line = ",GetDigits,interaction audio_group=done_audio_group; ";
			Path log = home.resolve("logs/activity.log");
			// The log line may appear only after the answer, so the loop polls up to 50 times at
			// 100 ms, five seconds in all, before the final assertion.
			for (int i = 0; i < 50 && !Files.readString(log).contains(line); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(log).contains(line), Files.readString(log));

			// the call is over: its session holds no call any more
			assertEquals(400, TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").status);
			assertEquals(404, TestHome.send(browser, tomcat, "?application=NoSuchApp", null).status);
		}
		finally
		{
			tomcat.stop();
		}
	}

	/**
	 * The body of a 200 answer, checked to be well-formed XML.
	 */
	private static String page(TestHome.Answer answer) throws Exception
	{
		assertEquals(200, answer.status, answer.body);
		// Parsing throws, and so fails the test, on malformed XML; the parsed document itself is
		// discarded.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer.body.getBytes(StandardCharsets.UTF_8)));
		return answer.body;
	}
}
