/*
 * Runs the Dialogflow ES, Dialogflow CX and NLU virtual-agent elements through the server and
 * checks the element data they store. Each application built by app starts at element Agent. The
 * test reads the first page, posts an agent result as the browser would through post, and then
 * looks for the Said prompt, whose text is a template of Agent's element data. A check that needs
 * a separate call makes its own client with newBrowser.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The virtual-agent elements in a call: the browser talks to the agent and posts its result back
 * in the field, and the next element reads the element data.
 */
class VirtualAgentCallTest extends CallTest
{
	/**
	 * Element classes are given relative to this package, for example audio.MAudio.
	 */
	private static final String PACKAGE = "com.lanrenor.server.voiceElement.";

	@BeforeAll
	static void start() throws Exception
	{
		TestHome.copy(home);
		// For ES the other exit is max_noinput, spoken as No input., and Said ends the call with
		// no next element.
		TestHome.app(home, "ES", app("dialogFlow.MDialogFlow", "<setting name=\"project_id\">pizza</setting>",
			"Intent {Data.Element.Agent.intent}, action {Data.Element.Agent.action}, query {Data.Element.Agent.query_text},"
				+ " confidence {Data.Element.Agent.confidence}, complete {Data.Element.Agent.is_complete}.",
			"max_noinput", "No input.", ""));
		// CX has no other exit, and Said leads back to Agent, so the test can see the element's
		// second turn within the same call.
		TestHome.app(home, "CX", app("dialogFlow.MDialogflowCx", "<setting name=\"config_id\">cfg</setting>",
			"Agent: {Data.Element.Agent.fulfillment_text} You: {Data.Element.Agent.query_text} End: {Data.Element.Agent.is_endof_session}"
				+ " Confidence: {Data.Element.Agent.confidence}.", null, "", "Agent"));
		// NLU takes no settings and leaves by error to a prompt that speaks the error code.
		TestHome.app(home, "NLU", app("nlu.MNluElement", "", "Intent {Data.Element.Agent.intent} at {Data.Element.Agent.confidence}:"
			+ "{Data.Element.Agent.fulfillment_text} {Data.Element.Agent.parameters}", "error", "Error {Data.Element.Agent.error_code}.", ""));
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void dialogflowEsStoresTheIntentAndLeavesByMaxNoInput() throws Exception
	{
		String first = TestHome.send(browser, tomcat, "?application=ES", null).body;
		assertTrue(first.contains("<field name=\"Agent_fld\"") && first.contains("src=\"builtin:speech/nlp@dialogflow\"")
			&& first.contains("<property name=\"com.cisco.projectId\" value=\"pizza\"/>"), first);
		// Each result field lands in element data: displayName as intent, queryText as query_text,
		// intentDetectionConfidence as confidence, and allRequiredParamsPresent false as
		// is_complete false.
		String said = post(browser, "{\"queryResult\":{\"queryText\":\"large pizza\",\"action\":\"order\",\"intent\":{\"displayName\":"
			+ "\"order.pizza\"},\"allRequiredParamsPresent\":false,\"intentDetectionConfidence\":0.87,\"languageCode\":\"en-us\"}}");
		assertTrue(said.contains("Intent order.pizza, action order, query large pizza, confidence 0.87, complete false."), said);

		// A new client holds a new session, so this call does not continue the one above.
		HttpClient silent = newBrowser();
		TestHome.send(silent, tomcat, "?application=ES", null);
		// maxNoInput with a count of 3 makes the element take max_noinput, so Other's No input. is
		// spoken.
		String noInput = TestHome.send(silent, tomcat, "", "maxNoInput=true&noinput_count=3&lanrenor_vxmlLog=").body;
		assertTrue(noInput.contains("No input."), noInput);
	}

	@Test
	void dialogflowCxStoresTheReplyAndSendsTheEventItNamesNext() throws Exception
	{
		String first = TestHome.send(browser, tomcat, "?application=CX", null).body;
		assertTrue(first.contains("<property name=\"CCAI.configId\" value=\"cfg\"/>")
			&& first.contains("<property name=\"com.cisco.dialogflowVersion\" value=\"CX\"/>"), first);
		// The text message becomes fulfillment_text, transcript becomes query_text,
		// match.confidence 0.8 becomes confidence, and the endInteraction message sets
		// is_endof_session to true.
		String said = post(browser, "{\"queryResult\":{\"transcript\":\"where is it\",\"participantId\":\"p-42\",\"eventName\":\"status\","
			+ "\"match\":{\"confidence\":0.8},\"responseMessages\":[{\"text\":{\"text\":[\"It ships today.\"]}},{\"endInteraction\":{}}]}}");
		assertTrue(said.contains("Agent: It ships today. You: where is it End: true Confidence: 0.8."), said);
		// After Said, the done exit returns to Agent, and its next page passes on the eventName
		// and participantId from the previous result as properties.
		String again = TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").body;
		assertTrue(again.contains("<property name=\"com.cisco.dialogflowEvent\" value=\"status\"/>")
			&& again.contains("<property name=\"Dialogflow.participantId\" value=\"p-42\"/>"), again);
		// the next turn of the same element has no confidence (a no-match): none is stored
		String noMatch = post(browser, "{\"queryResult\":{\"transcript\":\"huh\",\"responseMessages\":[{\"text\":{\"text\":[\"Sorry?\"]}}]}}");
		assertTrue(noMatch.contains("Agent: Sorry? You: huh End: false Confidence: ."), noMatch);
	}

	@Test
	void nluStoresTheIntentOrLeavesByErrorWithTheCode() throws Exception
	{
		assertTrue(TestHome.send(browser, tomcat, "?application=NLU", null).body.contains("<property name=\"com.cisco.Version\" value=\"NLU\"/>"));
		String said = post(browser, "{\"errorCode\":0,\"virtualAgentResult\":{\"nlu\":{\"intent\":{\"displayName\":\"book\","
			+ "\"matchConfidence\":0.93,\"parameters\":{\"guests\":4}},\"replyText\":[\"How many?\"]}}}");
		// parameters is stored as JSON text, so the prompt shows {"guests":4}, and replyText
		// becomes fulfillment_text.
		assertTrue(said.contains("Intent book at 0.93: How many? {\"guests\":4}"), said);

		HttpClient failing = newBrowser();
		TestHome.send(failing, tomcat, "?application=NLU", null);
		// A nonzero errorCode sends the element out by error, with error_code holding 503.
		String error = post(failing, "{\"errorCode\":503,\"errorMessage\":\"down\"}");
		assertTrue(error.contains("Error 503."), error);
	}

	/**
	 * An application whose element Agent leads by done to a prompt of the element data (which
	 * leads on to saidNext, if any) and by the other exit, if any, to a prompt of its own.
	 */
	private static String app(String element, String settings, String said, String otherExit, String otherSaid, String saidNext)
	{
		// An empty saidNext gives Said no next attribute, and a null otherExit leaves out the
		// second exit; the Other element is written either way.
		return "<application start=\"Agent\" language=\"en-US\"><element name=\"Agent\" class=\"" + PACKAGE + element + "\">" + settings
			+ "<exit state=\"done\" next=\"Said\"/>" + (otherExit == null ? "" : "<exit state=\"" + otherExit + "\" next=\"Other\"/>")
			+ "</element>" + say("Said", said, saidNext.isEmpty() ? "" : " next=\"" + saidNext + "\"") + say("Other", otherSaid, "") + "</application>";
	}

	private static String say(String name, String tts, String next)
	{
		// The text sits inside a double-quoted tts attribute, so each double quote becomes &quot;
		// to keep the XML well formed.
		return "<element name=\"" + name + "\" class=\"" + PACKAGE + "audio.MAudio\"><audio_group name=\"initial_audio_group\"><audio tts=\""
			+ tts.replace("\"", "&quot;") + "\"/></audio_group><exit state=\"done\"" + next + "/></element>";
	}

	/**
	 * Posts the agent's result in the field, as the browser's filled handler submits it.
	 */
	private static String post(HttpClient browser, String result) throws Exception
	{
		// The result is URL-encoded into Agent_fld, the field name the first page declares,
		// followed by a fixed completeNBestStr and an empty lanrenor_vxmlLog.
		return TestHome.send(browser, tomcat, "", "Agent_fld=" + URLEncoder.encode(result, StandardCharsets.UTF_8)
			+ "&completeNBestStr=%7C%7C%7C0.9%5E%5E%5Evoice%5E%5E%5Ex&lanrenor_vxmlLog=").body;
	}
}
