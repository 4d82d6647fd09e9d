package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/**
 * The licence's session count: the Controller starts no more calls at once than it grants.
 */
class LicensedSessionsTest extends CallTest
{
	@Test
	void aCallBeyondTheLicensedSessionsIsRefusedUntilOneEnds() throws Exception
	{
		// No @BeforeAll here: the test fills the base's home and sets tomcat itself, and the
		// base's stop ends the server.
		TestHome.copy(home);
		// (int) (3000 * 0.0004): one session
		Files.writeString(home.resolve("conf/vxml.properties"), "VXML.usagefactor=0.0004\n", StandardOpenOption.APPEND);
		tomcat = ServerLauncher.start(home.toString(), 0);
		HttpClient second = newBrowser();

		// The first call takes the only session.
		assertEquals(200, TestHome.send(browser, tomcat, "?application=Sample", null).status);
		// A second browser has its own cookie, so its request is a second call.
		TestHome.Answer refused = TestHome.send(second, tomcat, "?application=Sample", null);
		assertEquals(503, refused.status, refused.body);
		assertTrue(refused.body.contains("All licensed sessions are in use."), refused.body);

		// a new call in the same session ends the old one first; the call then runs to its end
		assertEquals(200, TestHome.send(browser, tomcat, "?application=Sample", null).status);
		TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=");
		TestHome.send(browser, tomcat, "", "digit_capture_fld=1234&confidence=0.9");
		// "<exit/>" ends the call and frees its session for the second browser.
		assertTrue(TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").body.contains("<exit/>"));
		assertEquals(200, TestHome.send(second, tomcat, "?application=Sample", null).status);
	}
}
