package com.lanrenor.server.wxm;

import com.cisco.ccbu.infra.properties.PropertyManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * The server's client of the survey service: it fetches a survey's questionnaire, its settings
 * and a survey token, and submits the answers, as JSON over HTTP at the URL of the server property
 * VXML.WxM.serviceURL (conf/vxml.properties). The service's paths, under that URL:
 * surveys/&lt;name&gt;/questionnaire, /settings and /token (GET), and /answers (POST). An auth
 * token, when there is one, goes in the Authorization header.
 */
public class WxmService
{
	private static final Gson GSON = new Gson();

	/**
	 * Shared by every call. Connecting is limited to 10 s, and each request has its own 30 s
	 * limit.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * The survey's questionnaire in the language.
	 */
	public static Questionnaire getQuestionnaire(String survey, String authToken, String lang) throws IOException
	{
		// A 404 is an error here, unlike for the settings, which may be missing.
		return GSON.fromJson(found(survey, call(survey, "questionnaire?lang=" + encode(lang), authToken, null)), Questionnaire.class);
	}

	/**
	 * The prompts of the survey's account in the language; null when the account has none.
	 */
	public static QuestionSetting getQuestionSettingsForMigratedAccount(String survey, String authToken, String lang, String user)
			throws IOException
	{
		String json = call(survey, "settings?lang=" + encode(lang) + "&user=" + encode(user), authToken, null);
		// A 404 (no settings for the account) gives null, not an error.
		return json == null ? null : GSON.fromJson(json, QuestionSetting.class);
	}

	/**
	 * A new token to submit the survey's answers under.
	 */
	public static String getSurveyToken(String survey, String authToken) throws Exception
	{
		return JsonParser.parseString(found(survey, call(survey, "token", authToken, null))).getAsJsonObject().get("token").getAsString();
	}

	/**
	 * Removes the questions left without an answer.
	 */
	public static void discardEmptyQuestions(Questionnaire questionnaire)
	{
		// Prefills that are still unanswered are removed too.
		questionnaire.getResponses().removeIf(WxmService::unanswered);
	}

	/**
	 * The number of questions still to ask the caller: unanswered ones that are not prefills.
	 */
	public static int getUnansCount(Questionnaire questionnaire)
	{
		// Prefills are left out because the server fills them, not the caller.
		return (int) questionnaire.getResponses().stream().filter(q -> unanswered(q) && !q.isPrefill()).count();
	}

	/**
	 * The questionnaire as the service takes it, with the survey's length so far in seconds.
	 */
	public static String getQuestionnareJson(Questionnaire questionnaire)
	{
		JsonObject json = GSON.toJsonTree(questionnaire).getAsJsonObject();
		// Overwrites the start time Gson wrote with whole seconds since it, by integer division. A
		// survey started 95 500 ms ago sends 95.
		json.addProperty("responseDuration", (System.currentTimeMillis() - questionnaire.responseDuration) / 1000);
		return json.toString();
	}

	/**
	 * Submits the answers under the questionnaire's token; the service's reply.
	 */
	public static Object submitSurveyAnswers(Questionnaire questionnaire) throws Exception
	{
		// No auth token goes with the answers; the survey token is the questionnaire's id inside
		// the body. A 404 becomes an IOException.
		return found(questionnaire.surveyName, call(questionnaire.surveyName, "answers", null, getQuestionnareJson(questionnaire)));
	}

	/**
	 * The contact centre deployment this server belongs to (server property VXML.WxM.deploymentId),
	 * the first part of a contact id; empty when not set.
	 */
	public static String getDeploymentId()
	{
		return StringUtils.defaultString((String) PropertyManager.getProperty("VXML.WxM.deploymentId"));
	}

	private static boolean unanswered(Question question)
	{
		// A number answer counts even when it is 0.
		return question.getNumberInput() == null && StringUtils.isBlank(question.getTextInput());
	}

	/**
	 * A GET, or a POST of the JSON body, to the survey's path; the reply, or null when the service
	 * has none (404).
	 */
	private static String call(String survey, String path, String authToken, String body) throws IOException
	{
		String url = (String) PropertyManager.getProperty("VXML.WxM.serviceURL");
		if (StringUtils.isBlank(url))
			throw new IOException("The survey service URL (VXML.WxM.serviceURL) is not set");
		// URLEncoder turns a space into '+', which a path reads as a literal plus, so it becomes
		// %20. For example, "Exit Survey" gives surveys/Exit%20Survey/. A trailing slash is added
		// to the base URL when it is missing.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(StringUtils.appendIfMissing(url, "/") + "surveys/" + encode(survey).replace("+", "%20") + "/" + path))
				.timeout(Duration.ofSeconds(30));
		if (StringUtils.isNotBlank(authToken))
			request.header("Authorization", authToken);
		if (body != null)
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response;
		try
		{
			response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the calling thread still sees the interrupt.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while calling the survey service", e);
		}
		if (response.statusCode() == 404)
			return null;
		// Any status outside 200 to 299 other than 404 fails, with the reply body in the message.
		if (response.statusCode() / 100 != 2)
			throw new IOException("The survey service answered " + response.statusCode() + " to " + path + ": " + response.body());
		return response.body();
	}

	private static String found(String survey, String reply) throws IOException
	{
		if (reply == null)
			throw new IOException("The survey service has no survey " + survey);
		return reply;
	}

	private static String encode(String value)
	{
		// A null value is sent as an empty parameter, not as the text null.
		return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
	}
}
