package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.server.session.VoiceElementData;

/**
 * The nomatch catches of a field (see {@link EventPrompt}): also counts the events in nomatch_count
 * and sends the recording of the last utterance with the maximum.
 */
public class NoMatchPromptWithCounters extends EventPrompt
{
	/**
	 * @param maxCountSetting the setting that holds the maximum count (0: no limit)
	 * @param defaultMax the maximum when the setting is missing or not a number
	 */
	public NoMatchPromptWithCounters(VoiceElementData md, String audioGroupName, String maxCountSetting, String submitURL, int defaultMax)
		throws VException
	{
		// Counters and recording on. The maximum also posts utterance_filename, which is the last
		// result's recording or an empty string.
		super(md, "nomatch", audioGroupName, null, maxCountSetting, submitURL, defaultMax, true, true);
	}
}
