package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VXmlWriter;

/**
 * One choice of a menu field, written as an {@code <option>}: a DTMF key sequence, a voice
 * keyword, or both, and the value the field takes when the choice is made.
 */
public class VoiceInput
{
	private final String dtmf;
	private final String voice;
	private String value;
	private String accept;

	public VoiceInput(String dtmf, String voice)
	{
		this.dtmf = dtmf;
		this.voice = voice;
	}

	/**
	 * @param isDtmf true: the input is a DTMF key sequence only; false: a voice keyword only
	 */
	public VoiceInput(String input, boolean isDtmf)
	{
		// Exactly one of dtmf and voice is set; the other stays null.
		this(isDtmf ? input : null, isDtmf ? null : input);
	}

	public void setOptionValue(String value)
	{
		this.value = value;
	}

	/**
	 * "exact" or "approximate": how closely the caller must say the keyword.
	 */
	public void setOptionAccept(String accept)
	{
		this.accept = accept;
	}

	public void write(VXmlWriter out)
	{
		// The voice keyword is the option's text; the DTMF sequence is an attribute.
		out.start("option").attr("dtmf", dtmf).attr("value", value).attr("accept", accept).text(voice).end();
	}
}
