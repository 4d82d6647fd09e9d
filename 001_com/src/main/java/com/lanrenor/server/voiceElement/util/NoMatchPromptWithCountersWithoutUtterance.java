package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.server.session.VoiceElementData;

/**
 * The nomatch catches of a field (see {@link EventPrompt}): also counts the events in
 * nomatch_count; for DTMF input, which has no utterance to record.
 */
public class NoMatchPromptWithCountersWithoutUtterance extends EventPrompt
{
	/**
	 * @param maxCountSetting the setting that holds the maximum count (0: no limit)
	 * @param defaultMax the maximum when the setting is missing or not a number
	 */
	public NoMatchPromptWithCountersWithoutUtterance(VoiceElementData md, String audioGroupName, String maxCountSetting, String submitURL, int defaultMax)
		throws VException
	{
		// The same as NoMatchPromptWithCounters with recording off. The maximum posts the log,
		// maxNoMatch and both counters only.
		super(md, "nomatch", audioGroupName, null, maxCountSetting, submitURL, defaultMax, true, false);
	}
}
