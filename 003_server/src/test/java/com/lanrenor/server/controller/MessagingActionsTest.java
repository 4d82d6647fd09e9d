/*
 * An in-memory SMTP server and the SMS gateway from the stubs package start first, because the
 * home's context.xml and vxml.properties need their ports. The Mail application chains three Email
 * elements into a Say page; only the first has a literal sender and body, the other two take one
 * of them from session data. The three SMS applications differ only in the application name, which
 * the server looks up in the appsAndKeys list written by gatewayPath. Say speaks the status and
 * response code the Text element stored, so each test reads the outcome from the returned page.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import com.lanrenor.stubs.sms.SmsGateway;

/**
 * The Email element against an SMTP server and the SMS element against the gateway stand-in,
 * through the Controller.
 */
class MessagingActionsTest extends CallTest
{
	/**
	 * Shared last page of every application here; the SMS tests match on its spoken text to see
	 * what the Text element stored.
	 */
	private static final String SAY = "<element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"Status {Data.Element.Text.sms_sent_status} {Data.Element.Text.response_code}\"/></audio_group>"
			+ "<exit state=\"done\"/></element>";

	static GreenMail smtp;

	static HttpServer gateway;

	@BeforeAll
	static void start() throws Exception
	{
		// dynamicPort lets the mail server take a free port, which is then written into
		// context.xml.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The gateway takes a free port and accepts only KEY1.
		gateway = SmsGateway.start(0, Set.of("KEY1"));
		TestHome.copy(home);
		// Replaces the home's context.xml with a single JNDI mail session, mail/demo, aimed at the
		// SMTP server; the Email elements find it through their jndiName setting demo.
		Files.writeString(home.resolve("conf/context.xml"), "<Context><Resource name=\"mail/demo\" auth=\"Container\" type=\"javax.mail.Session\""
				+ " mail.smtp.host=\"127.0.0.1\" mail.smtp.port=\"" + smtp.getSmtp().getPort() + "\"/></Context>");
		gatewayPath("sms");
		TestHome.app(home, "Mail", "<application start=\"Sent\">" + mail("Sent", "ivr@example.com", "Hello Ann", "NoFrom")
				+ mail("NoFrom", "{Data.Session.from}", "Hello", "NoBody") + mail("NoBody", "ivr@example.com", "{Data.Session.body}", "Say")
				+ SAY + "</application>");
		// SmsNoKey has no entry in VXML.Sms.appsAndKeys, and SmsUnknownKey's entry carries KEY2,
		// which the gateway does not accept.
		for (String app : new String[] { "Sms", "SmsUnknownKey", "SmsNoKey" })
		{
			TestHome.app(home, app, "<application start=\"Text\"><element name=\"Text\" class=\"com.lanrenor.server.action.sms.SmsAction\">"
					+ "<setting name=\"applicationName\">" + app + "</setting><setting name=\"destination\">+15551234</setting>"
					+ "<setting name=\"message\">hi there</setting><exit state=\"done\" next=\"Say\"/></element>" + SAY + "</application>");
		}
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	/**
	 * Builds one Email element from its sender, body and next element; recipient, subject and JNDI
	 * name are the same for every element.
	 */
	private static String mail(String name, String from, String body, String next)
	{
		return "<element name=\"" + name + "\" class=\"com.lanrenor.server.action.email.EmailAction\">"
				+ "<setting name=\"jndiName\">demo</setting><setting name=\"from\">" + from + "</setting>"
				+ "<setting name=\"to\">ann@example.com</setting><setting name=\"subject\">Call</setting>"
				+ "<setting name=\"messageBody\">" + body + "</setting><exit state=\"done\" next=\"" + next + "\"/></element>";
	}

	/**
	 * Points the server at a path of the gateway; the server reads its properties when used.
	 */
	private static void gatewayPath(String path) throws Exception
	{
		// Appends, so each switch adds new VXML.Sms lines below the earlier ones; the leading
		// newline keeps them from joining the file's last line.
		Files.writeString(home.resolve("conf/vxml.properties"), "\nVXML.Sms.url=http://127.0.0.1:" + gateway.getAddress().getPort() + "/" + path
				+ "?token=\nVXML.Sms.appsAndKeys=Sms:KEY1;SmsUnknownKey:KEY2\n", StandardOpenOption.APPEND);
	}

	/**
	 * JUnit runs this before the inherited stop, so these services close while Tomcat is still
	 * running.
	 */
	@AfterAll
	static void stopServices() throws Exception
	{
		gateway.stop(0);
		smtp.stop();
	}

	@Test
	void emailSendsTheMessageAndNothingWithoutSenderOrBody() throws Exception
	{
		// Sent, then NoFrom and NoBody, which only log a warning, then Say's page
		TestHome.Answer answer = TestHome.send(browser, tomcat, "?application=Mail", null);
		// Only Sent delivers: exactly one message arrives, with the configured recipient and
		// Sent's body as its content.
		assertTrue(answer.body.contains("Status"), answer.body);
		MimeMessage[] sent = smtp.getReceivedMessages();
		assertEquals(1, sent.length);
		assertEquals("ann@example.com", sent[0].getAllRecipients()[0].toString());
		assertEquals("Hello Ann", sent[0].getContent());
	}

	@Test
	void smsReachesTheGatewayAndStoresItsStatus() throws Exception
	{
		// success is the stored sms_sent_status and 200 the gateway's HTTP response code.
		assertTrue(TestHome.send(browser, tomcat, "?application=Sms", null).body.contains("Status success 200"));
	}

	@Test
	void theGatewaysAnswerDecidesTheStatusAndAnApplicationWithoutKeyFails() throws Exception
	{
		// the gateway refuses the key: success=false
		assertTrue(TestHome.send(browser, tomcat, "?application=SmsUnknownKey", null).body.contains("Status failed 200"));
		// an answer without a success field: the gateway's page for an unknown path
		gatewayPath("nosuch");
		// finally switches back to /sms so that a failed assertion does not leave other tests
		// pointing at the unknown path.
		try
		{
			assertTrue(TestHome.send(browser, tomcat, "?application=Sms", null).body.contains("Status failed 404"));
		}
		finally
		{
			gatewayPath("sms");
		}
		// An application without a key entry fails the whole request with 500 instead of storing a
		// failed status.
		TestHome.Answer noKey = TestHome.send(browser, tomcat, "?application=SmsNoKey", null);
		assertEquals(500, noKey.status);
		assertTrue(noKey.body.contains("is not linked"), noKey.body);
	}
}
