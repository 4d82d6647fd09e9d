/*
 * A voice element that asks the caller a yes/no question over two request rounds. In the first
 * round, addXmlBody builds a VoiceXML form around a boolean field and saves the field's complete
 * name in session scratch data. In the next round it reads that name back, finds the caller's
 * answer among the request parameters, stores value and confidence as element data, and returns
 * "yes" or "no". The other public methods describe settings, audio groups, exit states and element
 * data, and getAudioGroups calls getSettings to build its dependencies.
 */
package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VLink;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.util.HelpPrompt;
import com.lanrenor.server.voiceElement.util.NoInputPrompt;
import com.lanrenor.server.voiceElement.util.NoMatchPrompt;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class MYesNoMenu
	extends VoiceElementBase
	implements LanrenorElement {
	/**
	 * Applied only when the new form reports a unique form name format; names the capture form
	 * built in the first round.
	 */
	protected static final String FORM_NAME = "yesNoMainForm";
	/**
	 * Applied under the same condition as FORM_NAME, to the form that plays the yes audio after a
	 * yes answer.
	 */
	protected static final String YES_FORM_NAME = "yesNoDoneForm";
	/**
	 * Base name for the boolean field; the complete item name derived from it is what the browser
	 * posts back.
	 */
	private static String FIELD_NAME = "yesNo_fld";
	/**
	 * Scratch key for the field's complete name, so the second round knows which request parameter
	 * holds the answer.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH =
		"the_main_field_name";
	/**
	 * Fallback handed to addConfidenceProperty along with the confidence_level setting.
	 */
	private static String DEFAULT_CONFIDENCE = "0.5";
	/**
	 * Used only when the noinput_timeout setting returns null.
	 */
	private static String DEFAULT_NOINPUT_TIMEOUT = "5s";
	
	/**
		The name of the voice element.
	*/
	public String getElementName() {
		return "Yes_No_Menu";
	}
	
	/**
		Returns a short description of this voice element.
	*/
	public String getDescription() {
		return "The Yes_No_Menu voice element presents a yes/no menu. " +
		"The voice element can be configured to allow spoken input or DTMF (touchtone) entry " +
		"which will automatically map the button 1 to yes and the button 2 to no.";
	}
	
	/**
		Returns the name of the folder this element is displayed in.
	*/
	public String getDisplayFolderName() {
		return "Menu";
	}
	
	/**
		Returns the settings for this voice element.
	*/
	public Setting[] getSettings() throws ElementException {
		// The order matters: index 0 (input mode) is used for the dependencies below and again by
		// getAudioGroups.
		Setting[] settingArray = new Setting[7];
		settingArray[0] = new Setting(Setting.INPUTMODE);
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		settingArray[2] = new Setting(Setting.MAX_NOINPUT_COUNT);
		settingArray[3] = new Setting(Setting.MAX_NOMATCH_COUNT);
		// The two Float values give the allowed range of 0.0 to 1.0 for the confidence threshold.
		settingArray[4] =
			new Setting(
				"confidence_level",
				"Confidence Level",
				"The confidence level threshold to use during input capture. " +
				"Possible values: decimal (0.0 - 1.0). Default = 0.50. ",
				true,
				true,
				true,
				new Float(0.0f),
				new Float(1.0f));
		settingArray[5] =
			new Setting(
				"replay",
				"Replay",
				"This setting indicates whether or not the caller can say 'replay'" +
				" to hear the initial audio group again.  Default = false.",
				true,
				true,
				true,
				Setting.BOOLEAN);
		settingArray[6] =
			new Setting(
				"modal",
				"Disable Hotlinks",
				"Whether or not to disable all Hotlink elements " +
				"and Local Hotlinks for the duration of this element.",
				true,
				true,
				true,
				Setting.BOOLEAN);
		// The default value for the settings is a string.
		settingArray[0].setDefaultValue("both");
		settingArray[1].setDefaultValue("5s");
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("0.50");
		settingArray[5].setDefaultValue("false");
		settingArray[6].setDefaultValue("false");
		// The confidence level setting depends on the value of the first setting.
		Dependency d1 =
			new Dependency(
				settingArray[0].getRealName(),
				"both",
				Dependency.EQUAL);
		Dependency d2 =
			new Dependency(
				settingArray[0].getRealName(),
				"voice",
				Dependency.EQUAL);
		Dependency[] depArray1 = { d1, d2 };
		settingArray[4].setDependencies(depArray1);
		return settingArray;
	}
	
	/**
		The display order of the audio group types.
	*/
	public String[] getAudioGroupDisplayOrder() {
		// These strings match the keys that getAudioGroups puts into its map.
		String[] displayOrder = new String[2];
		displayOrder[0] = "YesNo Capture";
		displayOrder[1] = "End";
		return displayOrder;
	}
	
	/**
		Returns the audio groups for the voice element, keyed by audio group type.
	*/
	public HashMap getAudioGroups() throws ElementException {
		HashMap groups = new HashMap(2);
		// Index 3 (HELP) receives the input mode dependencies further down.
		AudioGroup[] audioGroupArray = new AudioGroup[4];
		audioGroupArray[0] = new AudioGroup(AudioGroup.INITIAL);
		audioGroupArray[1] = new AudioGroup(AudioGroup.NOMATCH);
		audioGroupArray[2] = new AudioGroup(AudioGroup.NOINPUT);
		audioGroupArray[3] = new AudioGroup(AudioGroup.HELP);
		AudioGroup[] endArray = new AudioGroup[1];
		endArray[0] =
			new AudioGroup(
				"yes_audio_group",
				"Yes",
				"This audio group will be played when the caller says yes.",
				false,
				true);
		groups.put("YesNo Capture", audioGroupArray);
		groups.put("End", endArray);
		// The last capture audio group depends on the value of the first setting.
		Setting[] settingArray = getSettings();
		Dependency d1 =
			new Dependency(
				settingArray[0].getRealName(),
				"both",
				Dependency.EQUAL);
		Dependency d2 =
			new Dependency(
				settingArray[0].getRealName(),
				"voice",
				Dependency.EQUAL);
		Dependency[] depArray1 = { d1, d2 };
		audioGroupArray[3].setDependencies(depArray1);
		return groups;
	}
	
	/**
		Returns the exit states for this voice element.
	*/
	public ExitState[] getExitStates() throws ElementException {
		// The "yes" and "no" names match the strings that addXmlBody returns after reading the
		// answer.
		ExitState[] exitStateArray = new ExitState[4];
		exitStateArray[0] =
			new ExitState(
				"yes",
				"yes",
				"This exit state will be returned if the caller said yes.");
		exitStateArray[1] =
			new ExitState(
				"no",
				"no",
				"This exit state will be returned if the caller said no.");
		exitStateArray[2] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[3] = new ExitState(ExitState.MAX_NOINPUT);
		return exitStateArray;
	}
	
	/**
		Returns the data items that will be created by this element.
	*/
	public ElementData[] getElementData() throws ElementException {
		// addXmlBody fills these under "value" and "value_confidence", and it also sets a separate
		// "confidence" item.
		ElementData[] elementDataArray = new ElementData[2];
		elementDataArray[0] = new ElementData(ElementData.VALUE);
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		return elementDataArray;
	}
	
	/**
		md is the session data. It contains the voice element configuration and info about 
		 the current call.
	*/
	public String addXmlBody(
		VMain vxml,
		Hashtable reqParameters,
		VoiceElementData md)
		throws VException, ElementException {
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();
		//Get the yesno main field name.
		String submittedMainFieldName =
			(String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		String yesNoField = null;
		if (submittedMainFieldName != null) {
			yesNoField = (String) reqParameters.get(submittedMainFieldName);
		}
		// This is posted by the submit in finalAction below, so it is present only on the answer
		// round.
		String confidence = (String) reqParameters.get("confidence");
		VProperty prop = vxml.getProperties();
		// Set the property noinput timeout value.
		String timeout = config.getSettingValue("noinput_timeout", md);
		if (timeout == null) {
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		// These are checked before the answer, so a posted maxNoMatch or maxNoInput parameter ends
		// the element even if an answer parameter is also present.
		if (reqParameters.get("maxNoMatch") != null)
			return "max_nomatch";
		else if (reqParameters.get("maxNoInput") != null)
			return "max_noinput";
		// If the posted answer is neither "true" nor "false" (ignoring case), for example "maybe",
		// neither branch below changes this, and the empty string is returned.
		String returnValue = new String();
		if (yesNoField == null) {
			VForm form = VForm.getNew(pref, "start");
			if (form.getUniqueFormNameFormat() != null)
				form.setName(FORM_NAME);
			// Get the "replay" setting in the Settings.
			String replay = config.getSettingValue("replay", md);
			// Replay stays off for null or any value other than a case-insensitive "true".
			Boolean replayBool = new Boolean(false);
			if (replay != null && replay.equalsIgnoreCase("true"))
				replayBool = new Boolean(true);
			String inputmode = config.getSettingValue("inputmode", md);
			// If there is no inputmode setting, the "recognition" setting is read instead.
			if (inputmode == null)
				inputmode = config.getSettingValue("recognition", md);
			VoiceElementUtil.addConfidenceProperty(
				vxml,
				inputmode,
				config.getSettingValue("confidence_level", md),
				DEFAULT_CONFIDENCE);
			VBuiltInField field = null;
			// The grammar and the replay event are always built, but they are attached to the
			// field only when replay is on. The event goes back to the start of this form without
			// a reprompt, so the initial audio plays again.
			VGrammar gram = VGrammar.getNew(pref, true);
			VEvent event = VEvent.getNew(pref, "replay_event");
			event.addCount(1);
			event.setReprompt(1, false);
			event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM, form.getCompleteFormName()));
			// Choosing the input mode: "voice" or "asr" (any case) gives voice only, "dtmf" gives
			// touchtone only, and anything else, including null or "both", gives both.
			if ("voice".equalsIgnoreCase(inputmode)
				|| "asr".equalsIgnoreCase(inputmode)) {
				field = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, FIELD_NAME, VBuiltInField.VOICE);
				if (replayBool.booleanValue()) {
					gram.setSpeechInline(new String[] { "replay" });
					VLink link =
						VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", gram);
					field.setLinks(link);
					field.add(event);
				}
			} else if ("dtmf".equalsIgnoreCase(inputmode)) {
				field = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, FIELD_NAME, VBuiltInField.DTMF);
				if (replayBool.booleanValue()) {
					// Key 3 is used because 1 and 2 are mapped to yes and no.
					gram.setDtmfInline(new String[] { "3" });
					VLink link =
						VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", gram);
					field.setLinks(link);
					field.add(event);
				}
			} else {
				field = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, FIELD_NAME, VBuiltInField.DTMF_AND_VOICE);
				if (replayBool.booleanValue()) {
					gram.setSpeechInline(new String[] { "replay" });
					// "1" and "2" are left for yes and no.
					gram.setDtmfInline(new String[] { "3" });
					VLink link =
						VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", gram);
					field.setLinks(link);
					field.add(event);
				}
			}
			// Set the field to be modal or not, from the Settings.
			boolean modal = config.getBooleanSettingValue("modal", false, md);
			field.setModal(modal);
			field.setParentFormName(form.getCompleteFormName());
			// This complete name keys the shadow-variable expressions below and is saved in
			// scratch data for the next round.
			String completeFieldName = field.getCompleteFormItemName();
			VoiceElementConfig.AudioGroup initialPrompt =
				config.getAudioGroup("initial_audio_group", 1);
			// The initial audio is mandatory; without it, the page is not built and an
			// ElementException names the current element.
			if (initialPrompt == null)
				throw new ElementException(
					"The initial_audio_group is required for "
						+ md.getCurrentElement()
						+ ".");
			field.setPromptCount(1, initialPrompt.constructAudio(md));
			// Add the nomatch event.
			NoMatchPrompt nomatch = new NoMatchPrompt(md, "nomatch_audio_group", "max_nomatch_count", getSubmitURL(), 3);
			field.add(nomatch.getEvent());
			
			// Add the noinput event.
			NoInputPrompt noinput = new NoInputPrompt(md, "noinput_audio_group", "max_noinput_count", getSubmitURL(), 3);
			field.add(noinput.getEvent());

			// Add the help event if help audio is configured.
			List list = config.getAudioGroupList("help_audio_group");
			// A help event is added only when at least one help audio group is configured.
			if (list.size() > 0) {
				HelpPrompt help = new HelpPrompt(md, "help_audio_group");
				field.add(help.getEvent());
			}
			// Use the form item scoped variable for the confidence value.
			field.add(
				VoiceElementUtil.getUtteranceInteractionAssignment(
					completeFieldName + "$.utterance",
					completeFieldName + "$.inputmode",
					completeFieldName,
					completeFieldName + "$.confidence",
					pref));
			// Declares a VoiceXML variable "confidence" from the field's confidence shadow
			// variable. The submit then posts it with lanrenor_vxmlLog, and it comes back as the
			// "confidence" request parameter.
			VAction finalAction =
				VAction.getNew(
					pref,
					VAction.VAR,
					"confidence",
					completeFieldName + "$.confidence",
					false);
			finalAction.add(getSubmitURL(),
			"lanrenor_vxmlLog confidence");
			field.add(finalAction);
			// The log block for the initial audio group is added to the form before the field.
			form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
			form.add(field);
			// Add the form to the vxml doc.
			vxml.add(form);
			// On the capture round, null is returned instead of an exit state name; only the
			// answer round returns "yes" or "no".
			returnValue = null;
			// Saving the name after the form is built lets the next request read the answer from
			// the parameter with exactly this name.
			md.setScratchData(
				SUBMIT_MAIN_FIELD_NAME_SCRATCH,
				completeFieldName);
		} else {
			// The boolean field posts its result as the text "true" or "false", compared here
			// without regard to case.
			if (yesNoField.equalsIgnoreCase("true")) {
				returnValue = "yes";
				md.setElementData("value", returnValue, 0, true);
				// The same confidence string is stored under both names; it is null if no
				// confidence parameter was posted.
				md.setElementData("confidence", confidence, 2, true);
				md.setElementData("value_confidence", confidence, 2, true);
				VoiceElementConfig.AudioGroup yesPrompt = config.getAudioGroup("yes_audio_group", 1);
				// The yes audio is optional; without it, this round adds no VoiceXML and only
				// returns the exit state.
				if (yesPrompt != null) {
					VForm form = VForm.getNew(pref, "start");
					if (form.getUniqueFormNameFormat() != null)
						form.setName(YES_FORM_NAME);
					VBlock block = VBlock.getNew(pref);
					block.add(yesPrompt.constructAudio(md));

					// Adds the assignment for yes_audio_group and submits it with lanrenor_vxmlLog
					// after the audio in the block.
					VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref);
					action.add(getSubmitURL(), "lanrenor_vxmlLog");
					block.add(action);
					
					form.add(block);
					vxml.add(form);
				}
			} else if (yesNoField.equalsIgnoreCase("false")) {
				// The no branch stores the same element data as the yes branch but builds no form.
				returnValue = "no";
				md.setElementData("value", returnValue, 0, true);
				md.setElementData("confidence", confidence, 2, true);
				md.setElementData("value_confidence", confidence, 2, true);
				// Note: there is no audio group played
				// when the user says "no".
			}
		}
		return returnValue;
	}
}
