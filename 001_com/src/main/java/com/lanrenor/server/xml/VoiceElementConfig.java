package com.lanrenor.server.xml;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The configuration of a voice element. Besides settings and exits (see {@link ElementConfig})
 * it holds audio groups and VoiceXML properties:
 * <pre>
 * &lt;audio_group name="nomatch_audio_group" count="2" bargein="false"&gt;
 *   &lt;audio src="sorry.wav" tts="Sorry."/&gt;   (either attribute may be left out)
 * &lt;/audio_group&gt;
 * &lt;vxml_property name="Dialogflow.queryParams.timeZone" value="Europe/Paris"/&gt;
 * </pre>
 * count defaults to 1 and bargein to true; a relative src is taken from the call's default audio
 * path.
 */
public class VoiceElementConfig extends ElementConfig
{
	/**
	 * A configured audio group: one count of it.
	 */
	public static class AudioGroup
	{
		private final int count;

		private final boolean bargein;

		private final List<String[]> items = new ArrayList<String[]>();

		AudioGroup(Element xml)
		{
			// A count that is not an integer throws NumberFormatException while the configuration
			// is read.
			count = xml.hasAttribute("count") ? Integer.parseInt(xml.getAttribute("count").trim()) : 1;
			// getAttribute gives an empty string for a missing attribute. So anything but false,
			// including no attribute, turns barge-in on.
			bargein = !"false".equalsIgnoreCase(xml.getAttribute("bargein").trim());
			for (Element audio : children(xml, "audio"))
				items.add(new String[] { audio.getAttribute("src"), audio.getAttribute("tts") });
		}

		/**
		 * A new audio of the group's items, with call data references in the text replaced.
		 */
		public VAudio constructAudio(VoiceElementData md) throws VException
		{
			VAudio audio = VAudio.getNew(md.getPreference());
			String audioPath = md.getControllerData().getDefaultAudioPath();
			for (String[] item : items)
			{
				String src = item[0];
				// Only a non-empty src with no colon and no leading slash counts as relative. With
				// the path /audio/, sorry.wav becomes /audio/sorry.wav. The path is prepended as
				// is, so it has to end with its separator.
				if (!src.isEmpty() && audioPath != null && !src.contains(":") && !src.startsWith("/"))
					src = audioPath + src;
				// The tts text has its call data substituted every time the audio is built; src
				// does not.
				audio.add(src, null, substitute(item[1], md.getControllerData()), null, false);
			}
			audio.setBargein(bargein);
			return audio;
		}

		public boolean getBargein()
		{
			return bargein;
		}

		public int getAudioGroupCount()
		{
			return count;
		}
	}

	/**
	 * Each group name maps to its counts. The TreeMap keeps them ascending for getAudioGroupList.
	 */
	private final Map<String, TreeMap<Integer, AudioGroup>> audioGroups = new HashMap<String, TreeMap<Integer, AudioGroup>>();

	private final Map<String, String> vxmlProperties = new HashMap<String, String>();

	public VoiceElementConfig(Element xml, Setting[] declaredSettings)
	{
		super(xml, declaredSettings);
		for (Element group : children(xml, "audio_group"))
		{
			AudioGroup audioGroup = new AudioGroup(group);
			audioGroups.computeIfAbsent(group.getAttribute("name"), n -> new TreeMap<Integer, AudioGroup>())
					.put(audioGroup.getAudioGroupCount(), audioGroup);
		}
		for (Element property : children(xml, "vxml_property"))
			vxmlProperties.put(property.getAttribute("name"), property.getAttribute("value"));
	}

	/**
	 * The setting's first value, or its declared default; null when it has neither.
	 */
	public String getSettingValue(String name, VoiceElementData md)
	{
		return value(name, md.getControllerData());
	}

	/**
	 * All the setting's values in file order; null when there are none.
	 */
	public String[] getSettingValues(String name, VoiceElementData md)
	{
		return values(name, md.getControllerData());
	}

	/**
	 * true or false, ignoring case; anything else gives the default.
	 */
	public boolean getBooleanSettingValue(String name, boolean defaultValue, VoiceElementData md)
	{
		String value = getSettingValue(name, md);
		// Any text other than true or false, such as yes or 1, gives the default, where
		// parseBoolean would give false.
		if (value != null && ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())))
			return Boolean.parseBoolean(value.trim());
		return defaultValue;
	}

	/**
	 * The integer value; a missing or unreadable one gives the default.
	 */
	public int getIntSettingValue(String name, int defaultValue, VoiceElementData md)
	{
		try
		{
			return getIntSettingValue(name, md);
		}
		catch (ElementConfigException e)
		{
			// Missing and unreadable values both give the default.
			return defaultValue;
		}
	}

	/**
	 * The integer value.
	 *
	 * @throws ElementConfigException when it is missing or not an integer
	 */
	public int getIntSettingValue(String name, VoiceElementData md) throws ElementConfigException
	{
		String value = getSettingValue(name, md);
		try
		{
			// A missing value throws NullPointerException on trim, which is caught below.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException | NullPointerException e)
		{
			throw new ElementConfigException("The setting " + name + " of " + getElementName() + " is not an integer: " + value);
		}
	}

	/**
	 * The group with that name and count; null when it is not configured.
	 */
	public AudioGroup getAudioGroup(String name, int count)
	{
		TreeMap<Integer, AudioGroup> counts = audioGroups.get(name);
		// Only an exact count matches; there is no fallback to a lower one.
		return counts == null ? null : counts.get(count);
	}

	/**
	 * Every configured count of the group, by ascending count; empty when there is none.
	 */
	public List<AudioGroup> getAudioGroupList(String name)
	{
		TreeMap<Integer, AudioGroup> counts = audioGroups.get(name);
		// A new list every time, so changing it leaves the configuration as it was.
		return counts == null ? new ArrayList<AudioGroup>() : new ArrayList<AudioGroup>(counts.values());
	}

	public String getVxmlPropertyValue(String name)
	{
		return vxmlProperties.get(name);
	}
}
