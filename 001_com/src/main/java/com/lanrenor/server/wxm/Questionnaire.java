package com.lanrenor.server.wxm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A survey as one call answers it: fetched from the survey service, kept for the call, and sent
 * back with the answers. The transient fields are the call's own state and prompts; they are not
 * sent.
 */
public class Questionnaire
{
	/** The survey token the answers are submitted under. */
	private String id;

	/**
	 * Package-private because WxmService reads it to build the answers path. It is also sent in
	 * the JSON.
	 */
	String surveyName;

	private String callGuid;

	/** The account the survey belongs to; its settings are fetched for it. */
	private String user;

	/** When the survey started, in ms; it is sent as the survey's length in seconds. */
	long responseDuration;

	private String responseDateTime;

	/**
	 * The answers are written into these Question objects. WxmService.discardEmptyQuestions
	 * removes the unanswered ones from this same list in place.
	 */
	private List<Question> responses = new ArrayList<Question>();

	/**
	 * Gson skips transient fields both ways, so the service's reply never sets these. They stay
	 * unset until the call sets them here.
	 */
	private transient boolean welcomeQuestionCompleted;

	private transient String welcomeText;

	private transient String welcomeAudio;

	private transient String thankyouText;

	private transient String thankyouAudio;

	private transient String hashType;

	private transient Map<String, String> optionPromptsMap;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public void setCallGuid(String callGuid)
	{
		this.callGuid = callGuid;
	}

	public String getUser()
	{
		return user;
	}

	/**
	 * Takes the start time in epoch ms, not a length. getQuestionnareJson turns it into the
	 * seconds elapsed when the answers are sent.
	 */
	public void setResponseDuration(long responseDuration)
	{
		this.responseDuration = responseDuration;
	}

	public void setResponseDateTime(String responseDateTime)
	{
		this.responseDateTime = responseDateTime;
	}

	/**
	 * The live list, not a copy; callers change it.
	 */
	public List<Question> getResponses()
	{
		return responses;
	}

	public boolean isWelcomeQuestionCompleted()
	{
		return welcomeQuestionCompleted;
	}

	public void setWelcomeQuestionCompleted(boolean welcomeQuestionCompleted)
	{
		this.welcomeQuestionCompleted = welcomeQuestionCompleted;
	}

	public String getWelcomeText()
	{
		return welcomeText;
	}

	public void setWelcomeText(String welcomeText)
	{
		this.welcomeText = welcomeText;
	}

	public String getWelcomeAudio()
	{
		return welcomeAudio;
	}

	public void setWelcomeAudio(String welcomeAudio)
	{
		this.welcomeAudio = welcomeAudio;
	}

	public String getThankyouText()
	{
		return thankyouText;
	}

	public void setThankyouText(String thankyouText)
	{
		this.thankyouText = thankyouText;
	}

	public String getThankyouAudio()
	{
		return thankyouAudio;
	}

	public void setThankyouAudio(String thankyouAudio)
	{
		this.thankyouAudio = thankyouAudio;
	}

	public String getHashType()
	{
		return hashType;
	}

	public void setHashType(String hashType)
	{
		this.hashType = hashType;
	}

	public Map<String, String> getOptionPromptsMap()
	{
		return optionPromptsMap;
	}

	public void setOptionPromptsMap(Map<String, String> optionPromptsMap)
	{
		this.optionPromptsMap = optionPromptsMap;
	}
}
