/*
 * Three applications are written into the shared home before the server starts. Flow chains a
 * counter, a math action and an audio page back to the counter; Loop sends a date prompt through
 * the counter back to itself; Broken's only element has no exit at all. Each test acts as a voice
 * browser through CallTest's cookie-keeping client, so its requests belong to one call session,
 * and checks the pages or status codes the Controller returns.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the call flow, through applications of first-commit elements.
 */
class CallFlowTest extends CallTest
{
	/**
	 * Opening tag only: each application closes it after adding the exit it needs.
	 */
	private static final String COUNT = "<element name=\"Count\" class=\"com.lanrenor.server.action.counter.CounterAction\">";

	/**
	 * Count holds 1 on its first visit, so Add computes 1 + 40 and Say speaks Total 41.0; the
	 * second pass brings Count to 2 and Say speaks Total 42.0.
	 */
	private static final String FLOW = "<application start=\"Count\">" + COUNT + "<exit state=\"done\" next=\"Add\"/></element>"
			// type is left out: the declared default, Element, applies
			+ "<element name=\"Add\" class=\"com.lanrenor.server.action.math.MathAction\">"
			+ "<setting name=\"name\">total</setting><setting name=\"expression\">{Data.Element.Count.count} + 40</setting>"
			+ "<exit state=\"done\" next=\"Say\"/></element>"
			+ "<element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"Total {Data.Element.Add.total}\"/></audio_group>"
			+ "<exit state=\"done\" next=\"Count\"/></element></application>";

	private static final String LOOP = "<application start=\"Date\">"
			+ "<element name=\"Date\" class=\"com.lanrenor.server.voiceElement.date.MBasicDate\">"
			+ "<audio_group name=\"collect_initial_audio_group\"><audio tts=\"Date?\"/></audio_group>"
			+ "<exit state=\"done\" next=\"Count\"/></element>" + COUNT + "<exit state=\"done\" next=\"Date\"/></element></application>";

	private static final String BROKEN = "<application start=\"Say\">"
			+ "<element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"Hello\"/></audio_group></element></application>";

	/**
	 * The home and the server are shared by all tests in the class, so every application must be
	 * in place before Tomcat starts.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		TestHome.copy(home);
		String[][] apps = { { "Flow", FLOW }, { "Loop", LOOP }, { "Broken", BROKEN } };
		for (String[] app : apps)
			TestHome.app(home, app[0], app[1]);
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void exitsLeadToTheNextElementAndActionsRunInTheSameRequest() throws Exception
	{
		// Count, then Add, then Say's page: all in the first request
		TestHome.Answer first = TestHome.send(browser, tomcat, "?application=Flow", null);
		assertTrue(first.body.contains("Total 41.0"), first.body);

		// Say's submit leads back to Count, whose element data lives on for the call
		TestHome.Answer second = TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=");
		assertTrue(second.body.contains("Total 42.0"), second.body);
	}

	@Test
	void aNewVisitStartsWithoutTheLastVisitsScratchData() throws Exception
	{
		// The first request stops on Date's collect page.
		assertTrue(TestHome.send(browser, tomcat, "?application=Loop", null).body.contains("<field name=\"dateCollectField\""));
		// done, Count, and Date again: its new visit asks again instead of taking the old state
		TestHome.Answer again = TestHome.send(browser, tomcat, "", "dateCollectField=20261212&confidence=0.9");
		assertTrue(again.body.contains("<field name=\"dateCollectField\""), again.body);
	}

	@Test
	void anExitThatLeadsNowhereEndsTheCallWithAnError() throws Exception
	{
		TestHome.Answer answer = TestHome.send(browser, tomcat, "?application=Broken", null);
		// The element that leads nowhere fails the request with 500, and the call is gone: the
		// next submit in the same session is refused with 400.
		assertEquals(500, answer.status);
		assertTrue(answer.body.contains("error.lanrenor") && answer.body.contains("leads nowhere"), answer.body);
		assertEquals(400, TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").status);
	}
}
