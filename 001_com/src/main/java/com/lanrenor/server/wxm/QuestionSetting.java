package com.lanrenor.server.wxm;

import java.util.Map;

/**
 * The prompts of a survey account: welcome and thank-you (text and/or audio URL), the option
 * prompts by display type, and the hash algorithm of PII prefills.
 */
public class QuestionSetting
{
	/**
	 * Filled only by Gson from the settings reply; there are no setters.
	 */
	private String welcomeText;

	private String welcomeAudio;

	private String thankyouText;

	private String thankyouAudio;

	private String hashType;

	/**
	 * Null when the reply has no such field.
	 */
	private Map<String, String> optionPromptsMap;

	public String getWelcomeText()
	{
		return welcomeText;
	}

	public String getWelcomeAudio()
	{
		return welcomeAudio;
	}

	public String getThankyouText()
	{
		return thankyouText;
	}

	public String getThankyouAudio()
	{
		return thankyouAudio;
	}

	public String getHashType()
	{
		return hashType;
	}

	public Map<String, String> getOptionPromptsMap()
	{
		return optionPromptsMap;
	}
}
