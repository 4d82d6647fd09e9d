package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.server.session.VoiceElementData;

/**
 * The help catches of a field (see {@link EventPrompt}): each plays the help audio group of its
 * count, logs it and, unless turned off, plays the field's prompt again. Help has no maximum.
 */
public class HelpPrompt extends EventPrompt
{
	public HelpPrompt(VoiceElementData md, String audioGroupName) throws VException
	{
		// No maximum setting, so max is 0. The catches go up to the highest configured help count,
		// or one catch with no audio when the group has none.
		super(md, "help", audioGroupName, null, null, null, 0, false, false);
	}

	/**
	 * Whether the field's prompt plays again after the help audio; it does unless set false.
	 */
	public void setReprompt(boolean reprompt)
	{
		VEvent event = getEvent();
		// Covers every catch written; the constructor added counts 1 to getMaxCount.
		for (int count = 1; count <= event.getMaxCount(); count++)
		{
			event.setReprompt(count, reprompt);
		}
	}
}
