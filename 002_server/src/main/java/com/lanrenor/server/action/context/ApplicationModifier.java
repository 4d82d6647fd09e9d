package com.lanrenor.server.action.context;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * This can be used to modify context variables and remove session data values at
 * runtime in a voice application. The maintainer, document language, voice
 * name, encoding and default audio path are changed for the rest of the
 * application wherever this element is placed, and the listed session data
 * values are removed.
 */
public class ApplicationModifier extends ActionElementBase implements LanrenorElement {
     





	/** 
	 * Get the configuration name of this element.
	 * 
	 * @return The name of this LanrenorElement.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementName()
	 */
	public String getElementName() {
		return "Application_Modifier";
	}
     



	/** 
	 * Get the folder this falls under for categorization purposes in the designer.
	 * 
	 * @return The name of the category in the designer.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDisplayFolderName()
	 */
	public String getDisplayFolderName() {
		return "Context";
	}
     



	/** 
	 * Get a description of this element.
	 * 
	 * @return A custom description about this LanrenorElement.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDescription()
	 */
	public String getDescription() {
		return "This is an Lanrenor action element that can be used to modify " +
				"context variables and remove session data values at runtime " +
				"in a voice application.";
	}
     



	/** 
	 * Get the settings of this element.
	 * 
	 * @return An unordered set of settings.
	 * @throws ElementException
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getSettings()
	 */
	public Setting[] getSettings() throws ElementException {
		// Array size must match the six settings filled below; a missing index would hand a null
		// Setting back to the designer.
		Setting settings[] = new Setting[6];
		
		settings[0] = new Setting(
				"maintainer",
				"Maintainer",
				"The e-mail address of the voice application administrator. " +
				"This value is set in a VoiceXML <meta> tag.", 
				false,
				true, true,
				Setting.STRING);
		
		settings[1] = new Setting(
				"language",
				"Language",
				"The language identifier to specify in each VoiceXML " +
				"document's \"xml:lang\" attribute. This value is set in " +
					"the <vxml> tag.", 
				false,
				true, true,
				Setting.STRING);
		
		settings[2] = new Setting(
				"voice_name",
				"Voice Name",
				"The voice name identifier to specify in each VoiceXML " +
				"document's \"Synthesize.voiceName.\" attribute. This value " +
					"is set in the <vxml> tag.", 
				false,
				true, true,
				Setting.STRING);
		
		settings[3] = new Setting(
				"encoding",
				"Encoding",
				"The encoding to use when creating VoiceXML documents. This " +
				"value is set in the <xml> tag.", 
				false,
				true, true,
				Setting.STRING);
		
		settings[4] = new Setting(
				"default_audio_path",
				"Default Audio Path",
				"A partial URI to a path containing the audio content for " +
				"this voice application.", 
				false,
				true, true,
				Setting.STRING);
		
		// Unlike the other five settings, this one passes false as its second flag, and doAction
		// reads it with getSettingValues as a list of names.
		settings[5] = new Setting(
				"remove_session_data",
				"Session Data to Remove",
				"The names of session data values to remove from this voice " +
					"application.", 
				false,
				false, true,
				Setting.STRING);
				

		return settings;
	}
     



	/** 
	 * Get the names and descriptions of the element data elements for this action.
	 * 
	 * @return The data elements.
	 * @throws ElementException
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementData()
	 */
	public ElementData[] getElementData() throws ElementException {
		// A null array means this element exposes no element data of its own.
		return null;
	}
     



	/** 
	 * Perform the action. The actionData contains information about the
	 * current call. From this you can access session data, voice browser data,
	 * incoming data, etc.
	 * 
	 * @param elementName The name of this element.
	 * @param actionData Data to be passed to the action.
	 * @see com.lanrenor.server.voiceElement.ActionElementBase#doAction(String,ActionElementData)
	 */
	public void doAction(String elementName, ActionElementData actionData)
		throws LanrenorException {
		
		ActionElementConfig config = actionData.getActionElementConfig();
		
		// Only a null setting is skipped here, so an empty maintainer value is still passed to
		// setMaintainer; the same holds for language, encoding and default audio path below.
		if (config.getSettingValue("maintainer", actionData) != null)
			actionData.setMaintainer(config.getSettingValue("maintainer",
					actionData));
		
		if (config.getSettingValue("language", actionData) != null)
			actionData.setDocumentLanguage(config.getSettingValue("language",
					actionData));
		
		// Voice name is the one setting checked with isNotBlank and trimmed, so a blank or
		// whitespace-only value leaves the current voice name unchanged.
		String voiceName = config.getSettingValue("voice_name", actionData);
		
		if (StringUtils.isNotBlank(voiceName))
			actionData.setDocumentVoiceName(voiceName.trim());
		
		if (config.getSettingValue("encoding", actionData) != null)
			actionData.setDocumentEncoding(config.getSettingValue("encoding",
					actionData));
		
		if (config.getSettingValue("default_audio_path", actionData) != null)
			actionData.setDefaultAudioPath(config.getSettingValue(
					"default_audio_path", actionData));
		
		// Each listed name is cleared by setting its session data to null; a null array skips the
		// loop, and a name listed twice is simply cleared twice.
		String[] session_variables = config.getSettingValues(
				"remove_session_data", actionData);
		
		if (session_variables != null)
			for (int i = 0; i < session_variables.length; i++)
				actionData.setSessionData(session_variables[i], null);
	}
}
