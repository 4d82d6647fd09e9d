/*
 * Runs whole calls through a server started on a prepared home, asserting on the pages or on the
 * captured server log. The start method writes one application per case, encrypts database
 * credentials with the passphrase it then adds to vxml.properties, and replaces context.xml with
 * an H2 resource. It attaches the log handler before the server starts. Each test requests its
 * application by name with session values as query parameters. Most tests then check the spoken
 * text that ends the call.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The action elements in a call: Set Value, Application Modifier, Alert, and Database against an
 * embedded database in the home that its context.xml declares as java:comp/env/jdbc/calls.
 */
class ActionElementCallTest extends CallTest
{
	/**
	 * Template for a spoken prompt with three arguments: the element name, the TTS text, and extra
	 * exit attributes, either next="..." or empty for a last element.
	 */
	private static final String SAY = "<element name=\"%s\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"%s\"/></audio_group><exit state=\"done\" %s/></element>";

	/**
	 * localVariable1 evaluates 6 * 7 to 42, and greeting joins it with session data; with who=Ann,
	 * Say speaks "Hello Ann, 42.".
	 */
	private static final String SET = "<application start=\"Set\">"
			+ "<element name=\"Set\" class=\"com.lanrenor.server.action.setvalue.SetValueAction\">"
			+ "<setting name=\"localVariable1\">6 * 7</setting>"
			+ "<setting name=\"greeting\">'Hello ' + {Data.Session.who} + ', ' + {Data.Local.localVariable1}</setting>"
			+ "<exit state=\"done\" next=\"Say\"/></element>" + String.format(SAY, "Say", "{Data.Local.greeting}.", "") + "</application>";

	/**
	 * Before speaks in en-US, then Modify switches to es-ES, sets a voice name padded with spaces,
	 * and removes the session value who. The test expects the later page to show the name trimmed
	 * to "Lucia" and "Hola ." with who now empty.
	 */
	private static final String MODIFY = "<application start=\"Before\" language=\"en-US\">" + String.format(SAY, "Before", "Hello.", "next=\"Modify\"")
			+ "<element name=\"Modify\" class=\"com.lanrenor.server.action.context.ApplicationModifier\">"
			+ "<setting name=\"language\">es-ES</setting><setting name=\"voice_name\"> Lucia </setting>"
			+ "<setting name=\"remove_session_data\">who</setting><exit state=\"done\" next=\"After\"/></element>"
			+ String.format(SAY, "After", "Hola {Data.Session.who}.", "") + "</application>";

	/**
	 * The alert element has no message setting, so the test expects the log record to carry the
	 * application name.
	 */
	private static final String ALERT = "<application start=\"Alarm\">"
			+ "<element name=\"Alarm\" class=\"com.lanrenor.server.action.alert.AlertAction\"><exit state=\"done\"/></element></application>";

	/**
	 * Ends at name= so each use appends the quoted element name and its body.
	 */
	private static final String DB = "<element class=\"com.lanrenor.server.action.database.DatabaseAction\" name=";

	private static final String QUERIES = "<application start=\"Create\">"
			+ DB + "\"Create\"><setting name=\"type\">update</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"query\">create table contacts(name varchar(40), email varchar(80))</setting><exit state=\"done\" next=\"Add\"/></element>"
			+ DB + "\"Add\"><setting name=\"type\">insert</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"query\">insert into contacts values ('Ann', 'ann@example.com'), ('Bob', 'bob@example.com'), ('{Data.Session.who}', 'cy@example.com')</setting>"
			+ "<exit state=\"done\" next=\"Change\"/></element>"
			+ DB + "\"Change\"><setting name=\"type\">update</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"query\">update contacts set email = 'bob@example.org' where name = 'Bob'</setting><exit state=\"done\" next=\"One\"/></element>"
			+ DB + "\"One\"><setting name=\"type\">single</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"query\">select name, email from contacts where name = 'Bob'</setting><exit state=\"done\" next=\"All\"/></element>"
			+ DB + "\"All\"><setting name=\"type\">multiple</setting><setting name=\"jndiName\">calls</setting><setting name=\"key\">mails</setting>"
			+ "<setting name=\"query\">select email from contacts order by name</setting><exit state=\"done\" next=\"Third\"/></element>"
			// the rows stored under the key, read back by a script
			+ "<element name=\"Third\" class=\"com.lanrenor.server.action.setvalue.SetValueAction\">"
			+ "<setting name=\"localVariable1\">{Data.Session.mails}.getValue(0, 2)</setting><exit state=\"done\" next=\"Say\"/></element>"
			+ String.format(SAY, "Say", "{Data.Element.Add.num_rows_processed} {Data.Element.Change.num_rows_processed} {Data.Element.One.EMAIL} "
					+ "{Data.Element.All.num_rows_processed} {Data.Local.localVariable1}", "") + "</application>";

	/** The key refers to session data that the call does not have. */
	private static final String NO_KEY = "<application start=\"All\">"
			+ DB + "\"All\"><setting name=\"type\">multiple</setting><setting name=\"jndiName\">calls</setting><setting name=\"key\">{Data.Session.list}</setting>"
			+ "<setting name=\"query\">select email from contacts</setting><exit state=\"done\"/></element></application>";

	/** The pool's user makes a user; an element then queries with that user's own credentials. */
	private static final String OWN_USER = "<application start=\"Make\">"
			+ DB + "\"Make\"><setting name=\"type\">update</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"query\">create user if not exists bob password 'pw'</setting><exit state=\"done\" next=\"Mine\"/></element>"
			+ DB + "\"Mine\"><setting name=\"type\">single</setting><setting name=\"jndiName\">calls</setting>"
			+ "<setting name=\"username\">%s</setting><setting name=\"password\">%s</setting>"
			+ "<setting name=\"query\">select current_user as who</setting><exit state=\"done\" next=\"Say\"/></element>"
			+ String.format(SAY, "Say", "User {Data.Element.Mine.WHO}.", "") + "</application>";

	/** Held here: the log manager keeps loggers only weakly. */
	private static final Logger SERVER_LOG = Logger.getLogger("com.lanrenor.server");

	/**
	 * Collects the text of the server's log records for the alert test.
	 */
	private static final ByteArrayOutputStream logged = new ByteArrayOutputStream();

	/**
	 * StreamHandler buffers its output, so the test flushes it before reading the buffer.
	 */
	private static final StreamHandler logHandler = new StreamHandler(logged, new SimpleFormatter());

	@BeforeAll
	static void start() throws Exception
	{
		// The copy also appends a free IVR port to vxml.properties, so the lines below append
		// after it.
		TestHome.copy(home);
		TestHome.app(home, "SetValue", SET);
		TestHome.app(home, "Modify", MODIFY);
		TestHome.app(home, "App", ALERT);
		TestHome.app(home, "Queries", QUERIES);
		TestHome.app(home, "NoKey", NO_KEY);
		// The element credentials are encrypted with passphrase k, which the next line adds as
		// AESEncryptor.key.
		TestHome.app(home, "OwnUser", String.format(OWN_USER, TestHome.encrypt("bob", "k"), TestHome.encrypt("pw", "k")));
		// The leading newline keeps the key on its own line after earlier appends.
		Files.writeString(home.resolve("conf/vxml.properties"), "\nAESEncryptor.key=k\n", StandardOpenOption.APPEND);
		// Replaces the shipped context.xml with one resource, jdbc/calls, an H2 file database
		// inside the temporary home that the Database elements reach by the jndiName calls.
		Files.writeString(home.resolve("conf/context.xml"), "<Context><Resource name=\"jdbc/calls\" auth=\"Container\" type=\"javax.sql.DataSource\""
				+ " driverClassName=\"org.h2.Driver\" url=\"jdbc:h2:" + home.resolve("calls") + "\" username=\"sa\" password=\"\"/></Context>");
		// Attached before the server starts so that records from the first request are captured.
		SERVER_LOG.addHandler(logHandler);
		// TestHome.send reads the port back from the connector, so the tests do not depend on a
		// fixed port.
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void setValueStoresTheValuesOfItsScripts() throws Exception
	{
		TestHome.Answer answer = TestHome.get(tomcat, "?application=SetValue&who=Ann");
		assertTrue(answer.body.contains("Hello Ann, 42."), answer.body);
	}

	@Test
	void applicationModifierChangesTheLaterPages() throws Exception
	{
		// The browser client keeps the session cookie, so the later request continues this same
		// call; the first page still has en-US and no voice property.
		String before = TestHome.send(browser, tomcat, "?application=Modify&who=Ann", null).body;
		assertTrue(before.contains("xml:lang=\"en-US\"") && !before.contains("voiceName"), before);
		// Posts a form back without a query, moving the same session on to the page after Modify.
		String after = TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").body;
		assertTrue(after.contains("xml:lang=\"es-ES\""), after);
		assertTrue(after.contains("<property name=\"Synthesize.voiceName\" value=\"Lucia\"/>"), after);
		// who was removed by Modify, so its substitution is empty and leaves a space before the
		// period.
		assertTrue(after.contains("Hola ."), after);
	}

	@Test
	void alertWithoutAMessageRaisesTheApplicationName() throws Exception
	{
		assertEquals(200, TestHome.get(tomcat, "?application=App").status);
		logHandler.flush();
		// Expects a line that ends with the application name and a colon, with nothing after it.
		assertTrue(logged.toString().contains(": App:" + System.lineSeparator()), logged.toString());
	}

	@Test
	void eachQueryTypeStoresItsResult() throws Exception
	{
		// rows inserted, rows updated, the single row's column, the rows listed, the third listed
		TestHome.Answer answer = TestHome.get(tomcat, "?application=Queries&who=Cy");
		// Expected for who=Cy: 3 rows inserted, 1 updated, Bob's new email, 3 rows listed, and the
		// third email in name order.
		assertTrue(answer.body.contains("3 1 bob@example.org 3 cy@example.com"), answer.body);
	}

	@Test
	void anElementsOwnCredentialsAreUsedWhenThePoolIsAlreadyOpen() throws Exception
	{
		TestHome.Answer answer = TestHome.get(tomcat, "?application=OwnUser");
		// current_user returns BOB in upper case, as H2 stores the unquoted user name bob.
		assertTrue(answer.body.contains("User BOB."), answer.body);
	}

	@Test
	void aMultipleQueryWithoutAKeyGivesTheElementsError() throws Exception
	{
		TestHome.Answer answer = TestHome.get(tomcat, "?application=NoKey");
		// The request fails with status 500, and the element's message for a missing key appears
		// in the body.
		assertEquals(500, answer.status);
		assertTrue(answer.body.contains("For queries of type multiple, a key must be specified."), answer.body);
	}
}
