/*
 * Drives a post-call survey through the running server and checks what reaches the survey service.
 * Each test starts its own SurveyService with a survey file through serve, which also appends that
 * service's URL to conf/vxml.properties. It then steps the call with say, posting DTMF answers
 * built by key, and finally reads the single submit back with submitted. The Survey application
 * and the server are set up once for the class, before any test runs.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrenor.stubs.survey.SurveyService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The post-call survey element (MwXm) in a call, against the survey service stand-in.
 */
class SurveyCallTest extends CallTest
{
	/**
	 * The done and max_nomatch exits end the call, while max_noinput passes to Sorry, whose spoken
	 * text shows that this way was taken.
	 */
	private static final String APP = "<application start=\"PostCall\" language=\"en-US\">"
			+ "<element name=\"PostCall\" class=\"com.lanrenor.server.voiceElement.wxm.MwXm\">"
			+ "<exit state=\"done\"/><exit state=\"max_nomatch\"/><exit state=\"max_noinput\" next=\"Sorry\"/></element>"
			+ "<element name=\"Sorry\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"No answer heard.\"/></audio_group><exit state=\"done\"/></element></application>";

	/**
	 * The expected submits take their values from this info: q4 is the hash of 1001, q5 is 20, and
	 * the answers are read back from survey 42.
	 */
	private static final String START = "?application=Survey&CxSurveyInfo=SID:Q42%7CAG:1001%7CSG:20%7CPQ:-1";

	@BeforeAll
	static void start() throws Exception
	{
		TestHome.copy(home);
		TestHome.app(home, "Survey", APP);
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void eachQuestionIsAskedAndTheAnswersReachTheService() throws Exception
	{
		// The path is relative to the working directory, so the test has to run from the server
		// module folder.
		SurveyService survey = serve(JsonParser.parseString(Files.readString(Paths.get("../stubs/survey.json"))).getAsJsonObject());
		try
		{
			assertTrue(say(START, null).contains("Please answer a short survey about your call."));
			// An empty form with only lanrenor_vxmlLog moves the call past the welcome prompt to
			// the first question.
			assertTrue(say("", "lanrenor_vxmlLog=").contains("How satisfied were you with the agent? Press 1 to 5."));
			assertTrue(say("", key("4")).contains("Press a number from 0 to 10."));
			// not a number: the question is asked again, as it was
			assertTrue(say("", key("abc")).contains(">How likely are you to recommend us? Press a number from 0 to 10.</prompt>"));
			assertTrue(say("", key("4")).contains("Thank you for your answers."));
			// the multiline question is left out without voice input, and the empty team prefill too
			assertEquals("q1=4 q2=4 q4=sha512:" + hash("SHA-512") + " q5=20", submitted(survey));
		}
		finally
		{
			survey.stop();
		}
	}

	@Test
	void withoutAWelcomeTheFirstDtmfQuestionIsAskedAndMaxNoInputSubmitsWhatWasAnswered() throws Exception
	{
		// the survey without settings, its multiline question first and the first DTMF question last
		JsonObject file = JsonParser.parseString(Files.readString(Paths.get("../stubs/survey.json"))).getAsJsonObject();
		// Removing settings drops the welcome prompt, so the first page already asks a question.
		file.remove("settings");
		JsonArray questions = file.getAsJsonObject("questionnaire").getAsJsonArray("responses");
		// The inner set puts the old first question at index 2 and returns the question it
		// replaced, which the outer set then puts at index 0, so the two swap places.
		questions.set(0, questions.set(2, questions.get(0)));
		SurveyService survey = serve(file);
		try
		{
			assertTrue(say(START, null).contains(">How likely are you to recommend us? Press a number from 0 to 10.</prompt>"));
			assertTrue(say("", key("5")).contains(">How satisfied were you with the agent?</prompt>"));
			// Posting maxNoInput with a no-input count of 3 takes the max_noinput exit, and the
			// submit still carries the one answer given, q2=5.
			assertTrue(say("", "maxNoInput=true&noinput_count=3").contains("No answer heard."));
			// no hash type: SHA-256
			assertEquals("q2=5 q4=sha256:" + hash("SHA-256") + " q5=20", submitted(survey));
		}
		finally
		{
			survey.stop();
		}
	}

	/**
	 * Starts the stand-in serving the survey file and points the server at it.
	 */
	private static SurveyService serve(JsonObject file) throws Exception
	{
		Path path = Files.writeString(Files.createTempFile(home, "survey", ".json"), file.toString());
		SurveyService survey = SurveyService.start(0, path.toString());
		// Properties.load keeps the last value of a repeated key, so the URL appended by the
		// latest serve wins over any earlier one.
		Files.writeString(home.resolve("conf/vxml.properties"), "\nVXML.WxM.serviceURL=http://localhost:" + survey.getPort() + "/\n",
				StandardOpenOption.APPEND);
		return survey;
	}

	private String say(String query, String form) throws Exception
	{
		return TestHome.send(browser, tomcat, query, form).body;
	}

	private static String key(String digits)
	{
		// The digits are wrapped in the completeNBestStr field and URL-encoded, which is how every
		// DTMF answer in these posts is sent.
		return "completeNBestStr=" + URLEncoder.encode("|||1^^^dtmf^^^" + digits, StandardCharsets.UTF_8);
	}

	/**
	 * The hex digest of the agent id.
	 */
	private static String hash(String algorithm) throws Exception
	{
		// The digest covers the UTF-8 bytes of 1001, the agent id in START, and HexFormat.of()
		// renders it in lowercase hex.
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest("1001".getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The answers the service got (one submit), as "id=answer" pairs.
	 */
	private static String submitted(SurveyService survey) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + survey.getPort() + "/surveys/42/answers")).build();
		JsonArray answers = JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
				.getAsJsonArray();
		// Exactly one submit must have arrived, so a survey sent twice or not at all fails here.
		assertEquals(1, answers.size());
		JsonArray responses = answers.get(0).getAsJsonObject().getAsJsonArray("responses");
		// Each response becomes id=numberInput when it has that field and id=textInput otherwise,
		// joined by spaces in the order the service lists them; for example, q2 answered with 4
		// gives q2=4.
		return StreamSupport.stream(responses.spliterator(), false).map(JsonElement::getAsJsonObject)
				.map(q -> q.get("id").getAsString() + "=" + (q.has("numberInput") ? q.get("numberInput") : q.get("textInput")).getAsString())
				.collect(Collectors.joining(" "));
	}
}
