package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.server.session.VoiceElementData;

/**
 * The noinput catches of a field (see {@link EventPrompt}): plays the noinput audio group.
 */
public class NoInputPrompt extends EventPrompt
{
	/**
	 * @param maxCountSetting the setting that holds the maximum count (0: no limit)
	 * @param defaultMax the maximum when the setting is missing or not a number
	 */
	public NoInputPrompt(VoiceElementData md, String audioGroupName, String maxCountSetting, String submitURL, int defaultMax)
		throws VException
	{
		// No counters and no recording. At the maximum it posts only the log and maxNoInput, and
		// the element leaves through max_noinput.
		super(md, "noinput", audioGroupName, null, maxCountSetting, submitURL, defaultMax, false, false);
	}
}
