package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.server.session.VoiceElementData;

/**
 * The noinput catches of a field (see {@link EventPrompt}) that play the given audio on every
 * count, and count the events in noinput_count.
 */
public class CustomNoInputPromptWithCounters extends EventPrompt
{
	/**
	 * @param maxCountSetting the setting that holds the maximum count (0: no limit)
	 * @param defaultMax the maximum when the setting is missing or not a number
	 */
	public CustomNoInputPromptWithCounters(VoiceElementData md, VAudio prompt, String maxCountSetting, String submitURL,
		int defaultMax) throws VException
	{
		// No audio group: the one prompt plays on every count. Counters on, recording off. With a
		// maximum of 0 only one catch is written.
		super(md, "noinput", null, prompt, maxCountSetting, submitURL, defaultMax, true, false);
	}
}
