package com.lanrenor.server.wxm;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a survey, as the survey service sends it, with the caller's answer: a number
 * for DTMF questions, a text for multiline and prefill questions.
 */
public class Question
{
	/** The service's id of the question; it goes back with the answer. */
	private String id;

	private String questionText;

	private String audio;

	private String digitRegex;

	private String displayType;

	private String multiSelect;

	private String optionPrompt;

	private boolean multiLineText;

	/** A prefill question is answered by the server from the call's data, found by its tags. */
	private boolean prefill;

	private boolean piiEnabled;

	private List<String> questionTags = new ArrayList<String>();

	/**
	 * Null until answered. A question counts as unanswered only while this is null and the text is
	 * blank.
	 */
	private Integer numberInput;

	/**
	 * Blank or only spaces counts as no answer.
	 */
	private String textInput;

	public String getQuestionText()
	{
		return questionText;
	}

	public void setQuestionText(String questionText)
	{
		this.questionText = questionText;
	}

	public String getAudio()
	{
		return audio;
	}

	public String getDigitRegex()
	{
		return digitRegex;
	}

	public String getDisplayType()
	{
		return displayType;
	}

	public String getMultiSelect()
	{
		return multiSelect;
	}

	public String getOptionPrompt()
	{
		return optionPrompt;
	}

	public boolean isMultiLineText()
	{
		return multiLineText;
	}

	public boolean isPrefill()
	{
		return prefill;
	}

	public boolean isPiiEnabled()
	{
		return piiEnabled;
	}

	public List<String> getQuestionTags()
	{
		return questionTags;
	}

	public Integer getNumberInput()
	{
		return numberInput;
	}

	/**
	 * Takes an int, so this setter can never put the answer back to null.
	 */
	public void setNumberInput(int numberInput)
	{
		this.numberInput = numberInput;
	}

	public String getTextInput()
	{
		return textInput;
	}

	public void setTextInput(String textInput)
	{
		this.textInput = textInput;
	}
}
