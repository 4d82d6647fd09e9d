package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.List;

/**
 * The catches of one event of a field, as the prompt classes of this package build them: one per
 * count from 1 to the maximum count. Each plays the audio of its count (the group of the highest
 * configured count up to it), logs the group and plays the field's prompt again. At the maximum
 * count (when the maximum is above 0) it plays its audio and then, instead of the prompt, sets
 * maxNoMatch or maxNoInput and submits it, and the element leaves through max_nomatch or
 * max_noinput. A maximum of 0 means no limit: the catches go up to the highest configured count,
 * and VoiceXML runs the last one for every later count.
 */
class EventPrompt
{
	/**
	 * Built once in the constructor; subclasses only read or adjust it through getEvent.
	 */
	private final VEvent event;

	/**
	 * @param groupName the audio group per count, or null when audio plays on every count
	 * @param audio what plays on every count, when groupName is null
	 * @param maxCountSetting the setting of the maximum count; null means no limit
	 * @param counters true increments the page counter of the event (noinput_count or
	 *            nomatch_count, with a confirm_ prefix when the setting has it) on every event, and
	 *            the maximum's submit also sends both counters
	 * @param recording true also sends the recording of the last utterance as utterance_filename
	 *            with the maximum's submit
	 */
	EventPrompt(VoiceElementData md, String eventName, String groupName, VAudio audio, String maxCountSetting, String submitURL,
		int defaultMax, boolean counters, boolean recording) throws VException
	{
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();
		// No setting means a maximum of 0, that is, no limit.
		int max = maxCountSetting == null ? 0 : config.getIntSettingValue(maxCountSetting, defaultMax, md);
		List<VoiceElementConfig.AudioGroup> groups = groupName == null ? List.of() : config.getAudioGroupList(groupName);
		// The number of catches: the maximum when set, else the highest configured count, else
		// one. Groups at 1 and 3 with max 0 give catches 1 to 3. This assumes the group list is in
		// ascending count order.
		int last = max > 0 ? max : groups.isEmpty() ? 1 : groups.get(groups.size() - 1).getAudioGroupCount();
		// A confirm_ setting name selects the confirm field's counters, e.g. confirm_nomatch_count
		// instead of nomatch_count.
		String prefix = maxCountSetting != null && maxCountSetting.startsWith("confirm_") ? "confirm_" : "";
		String counter = prefix + eventName + "_count";
		event = VEvent.getNew(pref, eventName);
		for (int count = 1; count <= last; count++)
		{
			event.addCount(count);
			if (counters)
			{
				// Added before the maximum's action, so the submit at the maximum posts a count
				// that includes this event.
				event.addItem(count, VAction.getNew(pref, VAction.ASSIGN, counter, counter + " + 1", false));
			}
			// Count 2 with groups at 1 and 3 plays group 1. When no group applies, the fixed audio
			// plays if there is one.
			VoiceElementConfig.AudioGroup group = groupName == null ? null : VoiceElementUtil.audioGroupFor(config, groupName, count);
			if (group != null)
			{
				event.addCount(count, group.constructAudio(md), VoiceElementUtil.getAudioGroupInteractionAssignment(groupName, pref));
			}
			else if (audio != null)
			{
				event.addCount(count, audio, null);
			}
		}
		if (max > 0)
		{
			// Any event other than nomatch is flagged maxNoInput.
			String flag = "nomatch".equals(eventName) ? "maxNoMatch" : "maxNoInput";
			String namelist = "lanrenor_vxmlLog " + flag;
			VAction end = VAction.getNew(pref, VAction.VAR, flag, "true", true);
			if (counters)
			{
				// Posts both counters, the capture's or the confirm's by prefix, whichever event
				// reached its maximum.
				namelist += " " + prefix + "noinput_count " + prefix + "nomatch_count";
			}
			if (recording)
			{
				end.add(VAction.ASSIGN, "utterance_filename",
					"(application.lastresult$ && application.lastresult$.recording) || ''", false);
				namelist += " utterance_filename";
			}
			end.add(submitURL, namelist);
			event.addItem(max, end);
			// No reprompt at the maximum, because the submit leaves the element instead of asking
			// again.
			event.setReprompt(max, false);
		}
	}

	public VEvent getEvent()
	{
		return event;
	}
}
