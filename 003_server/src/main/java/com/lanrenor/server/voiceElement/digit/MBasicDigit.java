/*
 * Implements a voice element that collects a number keyed or spoken digit by digit, over two
 * requests. The metadata methods describe its settings, audio groups, exit states and element
 * data. On the first request, addXmlBody builds a VoiceXML form with a built-in digits field,
 * stores the field's full name in scratch data and returns null. On the next request it uses that
 * stored name to read the posted value, saves the value, confidence and n-best data as element
 * data, and returns "done". If the request carries a maxNoMatch or maxNoInput flag, it returns
 * "max_nomatch" or "max_noinput" instead.
 */
package com.lanrenor.server.voiceElement.digit;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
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

/**
 * The metadata methods are read by configuration tooling; the capture itself happens in addXmlBody
 * across a render request and a submit request.
 */
public class MBasicDigit extends VoiceElementBase implements LanrenorElement {
	/**
	 * Both form names are applied only when the form reports a unique-name format; otherwise the
	 * form keeps the name it was created with.
	 */
	protected static final String FORM_NAME = "digitForm";
	protected static final String DONE_FORM_NAME = "digitDoneForm";
	private static final String FIELD_NAME = "digit_capture_fld";
	/**
	 * Scratch key holding the rendered field's complete name between the render request and the
	 * submit request.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Fallbacks used when the confidence or noinput_timeout setting is absent; the timeout matches
	 * the "5s" default given to setting index 1.
	 */
	private static final String DEFAULT_CONFIDENCE = "0.4";
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";

	/**
	 * Returns the display name of the Voice Element.
	 *
	 * @return The display name of the Voice Element.
	 */
	public String getElementName() {
		return "Digits";
	}

	/**
	 * Returns a description of the behavior of the Voice Element.
	 *
	 * @return A description of the voice element.
	 */
	public String getDescription() {
		return "The Digit voice element captures a number (which can include a decimal) entered digit-by-digit by the caller.";
	}

	public String getDisplayFolderName() {
		return "Number Capture";
	}

	public Setting[] getSettings() throws ElementException {
		// Positions matter: defaults and dependencies are set by index below, and getAudioGroups
		// reads index 0 as the input-mode setting.
		Setting[] settingArray = new Setting[10];

		settingArray[0] = new Setting(Setting.INPUTMODE);
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);

		// The descriptions document 0 as unlimited; the count itself is applied through
		// NoMatchPrompt and NoInputPrompt in addXmlBody.
		settingArray[2] =
			new Setting(
				"max_noinput_count",
				"Digits Max NoInput Count",
				"The maximum number of noinput events allowed during digits capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
				true,
				true,
				true,
				new Integer(0),
				null);

		settingArray[3] =
			new Setting(
				"max_nomatch_count",
				"Digits Max NoMatch Count",
				"The maximum number of nomatch events allowed during digits capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.",
				true,
				true,
				true,
				new Integer(0),
				null);

		// The trailing Float arguments match the documented 0.0 to 1.0 range.
		settingArray[4] =
			new Setting(
				"digits_confidence_level",
				"Digits Confidence Level",
				"The confidence level threshold to use during digits capture. Possible values: decimal (0.0 - 1.0). Default = 0.40.",
				true,
				true,
				true,
				new Float(0.0f),
				new Float(1.0f));

		// min_digit and max_digit get no default; addXmlBody throws at render time if either is
		// missing or not positive.
		settingArray[5] =
			new Setting(
				"min_digit",
				"Min Digits",
				"This is the minimum number of digits permitted by the voice element.",
				true,
				true,
				true,
				Setting.INT);

		settingArray[6] =
			new Setting(
				"max_digit",
				"Max Digits",
				"This is the maximum number of digit permitted by the voice element.",
				true,
				true,
				true,
				Setting.INT);

		settingArray[7] =
			new Setting(
				"modal",
				"Disable Hotlinks",
				"Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.",
				true,
				true,
				true,
				Setting.BOOLEAN);

		settingArray[8] =
			new Setting(
				"secure_logging",
				"Secure Logging",
				"Whether or not to enable logging of potentially sensitive data of the Digits element. If set to true, the element's potentially sensitive data will not log. Default = false.",
				true,
				true,
				true,
				Setting.BOOLEAN);

		settingArray[9] =
			new Setting(
				"maxnbest",
				"Maxnbest",
				"Specifies the maximum number of speech recognition results that can be generated per voice input. Possible values: int >= 1. Default = 1.",
				true,
				true,
				true,
				Integer.valueOf(1),
				null);

		//Set the default values for those Settings that are not optional.
		settingArray[0].setDefaultValue("both");
		// Defaults are given as strings; indices 5 and 6 are left without one.
		settingArray[1].setDefaultValue("5s");
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("0.40");
		settingArray[7].setDefaultValue("false");
		settingArray[8].setDefaultValue("false");
		settingArray[9].setDefaultValue("1");

		// Makes the confidence and maxnbest settings depend on inputmode being "both" or "voice",
		// the modes that involve speech; addXmlBody likewise skips maxnbest for DTMF.
		Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray1 = {d1,d2};

		settingArray[4].setDependencies(depArray1);
		settingArray[9].setDependencies(depArray1);

		return settingArray;
	}

	/**
	 * The order in which the audio group categories are displayed.
	 */
	public String[] getAudioGroupDisplayOrder() {
		// These labels match the keys used in getAudioGroups.
		String[] displayOrder = new String[2];
		displayOrder[0] = "Digits Capture";
		displayOrder[1] = "End";
		return displayOrder;
	}

	/**
	 * Returns the audio groups of this voice element, keyed by category.
	 *
	 * @return the audio groups of this voice element.
	 */
	public HashMap getAudioGroups() throws ElementException {
		HashMap audioGroups = new HashMap(2);

		// Capture Audio Groups
		AudioGroup[] digitsCaptureArray = new AudioGroup[4];

		// Only the initial group is created with true flags; addXmlBody throws if
		// initial_audio_group is not configured.
		digitsCaptureArray[0] = new AudioGroup("initial_audio_group", "Digits Initial", "This audio group will be played on entry into the voice element.", true, true);

		digitsCaptureArray[1] = new AudioGroup("nomatch_audio_group", "Digits NoMatch", "This audio group will be played when the caller enters an invalid number.", false, false);

		digitsCaptureArray[2] = new AudioGroup("noinput_audio_group", "Digits NoInput", "This audio group will be played when the caller does not respond to the audio group to enter a digit value.", false, false);

		digitsCaptureArray[3] = new AudioGroup("help_audio_group", "Digits Help", "This audio group will be played when the caller says 'help' after being prompted to enter a digit value.", false, false);

		audioGroups.put("Digits Capture", digitsCaptureArray);

		// End Audio Group.
		AudioGroup[] endArray = new AudioGroup[1];
		endArray[0] = new AudioGroup(AudioGroup.DONE);
		audioGroups.put("End", endArray);

		// Rebuilds all ten settings only to get the real name of index 0, so the help group
		// depends on the same input-mode condition.
		Setting[] settingArray = getSettings();
		Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray1 = {d1,d2};

		digitsCaptureArray[3].setDependencies(depArray1);

		return audioGroups;
	}

	/**
	 * addXmlBody returns the matching strings "done", "max_nomatch" and "max_noinput".
	 */
	public ExitState[] getExitStates() throws ElementException {
		ExitState[] exitStateArray = new ExitState[3];

		exitStateArray[0] = new ExitState(ExitState.DONE);
		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
		return exitStateArray;
	}

	/**
	 * Declares value and value_confidence; addXmlBody also stores confidence, n-best data and the
	 * created-data list.
	 */
	public ElementData[] getElementData() throws ElementException {
		ElementData[] elementDataArray = new ElementData[2];

		elementDataArray[0] = new ElementData(ElementData.VALUE);
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		return elementDataArray;
	}

	/**
	 * Returns null after rendering the capture form, or an exit-state name once a submission or a
	 * max-count flag arrives.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();
		// Null on the first visit, before any field name is stored; digitCaptureField then stays
		// null and the capture form is rendered.
		String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);

		// Get the digit value
		String digitCaptureField = null;
		if (submittedMainFieldName != null) {
			digitCaptureField = (String) reqParameters.get(submittedMainFieldName);
		}

		// confidence and completeNBestStr are posted by the submit action built at the end of this
		// method.
		String confidence = (String) reqParameters.get("confidence");

		String completeNBestStr = (String) reqParameters.get("completeNBestStr");

		//Element data created by a prior visit to this element.
		String elementDataCreated = md.getElementData(md.getCurrentElement(),
								"element_data_created");
		// Holds the comma-separated names of element data written on an earlier visit; an empty
		// string means there is nothing to remove.
		if (elementDataCreated == null)
			elementDataCreated = "";

		//Set the noinput timeout for this voice element.
		VProperty prop = vxml.getProperties();
		// The timeout property is added before the exit checks, so it is set on every path.
		String timeout = config.getSettingValue("noinput_timeout", md);
		if (timeout == null)
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		else
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);

		// Only the presence of the parameter is tested, not its value; when both flags are
		// present, nomatch wins. Neither path stores any element data.
		if (reqParameters.get("maxNoMatch") != null) {
			return ("max_nomatch");
		} else if (reqParameters.get("maxNoInput") != null) {
			return ("max_noinput");
		}

		// turnOnLogging is the inverse of secure_logging and is passed as the logging flag for the
		// value and the n-best data.
		boolean secureLogging =
			config.getBooleanSettingValue("secure_logging", false, md);

		boolean turnOnLogging = true;
		if (secureLogging) {
			turnOnLogging = false;
		}

		// A submission is recognized by either parameter; if only completeNBestStr arrived,
		// "value" is stored as null.
		if (digitCaptureField != null || completeNBestStr != null) {
			// SUBMIT - we have data.

			// Store value and confidence as indexed element data.
			StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
			// With secure logging on, the real value is stored unlogged and a masked placeholder
			// is stored under value_secureLogging with logging enabled.
			md.setElementData("value", digitCaptureField, 1, turnOnLogging);
			if (secureLogging == true) {
				md.setElementData("value_secureLogging", "*****", 0, true);
				elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
			}
			// The same confidence is stored under both names, the second matching the declared
			// VALUE_CONFIDENCE element data.
			md.setElementData("confidence",
									confidence, 2, true);
			md.setElementData("value_confidence",
									confidence, 2, true);
			// For example, with secure logging on, the list becomes
			// "value_secureLogging,value,confidence,value_confidence", with no trailing comma; the
			// n-best helper receives the buffer next.
			elementDataCreatedStrBuff.append("value").append(",")
										.append("confidence").append(",")
										.append("value_confidence");

			if (completeNBestStr != null) {
				VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md,
											elementDataCreatedStrBuff, turnOnLogging);
			}

			// Get the audio group named done_audio_group. It's not required.
			VoiceElementConfig.AudioGroup donePrompt =
				config.getAudioGroup("done_audio_group", 1);

			// The done audio is optional; when present, a separate form plays it and posts back
			// with the lanrenor_vxmlLog name, while this request still returns "done".
			if (donePrompt != null) {
				VForm form = VForm.getNew(pref, "start");
				if (form.getUniqueFormNameFormat() != null)
					form.setName(DONE_FORM_NAME);

				VBlock block = VBlock.getNew(pref);
				block.add(donePrompt.constructAudio(md));

				VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group",pref);
				action.add(getSubmitURL(), "lanrenor_vxmlLog");
				block.add(action);

				form.add(block);
				vxml.add(form);
			}
			// Records the list so that a later visit without a submission can remove these
			// entries.
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);

			// Done return - the expected return.
			return new String("done");

		} else {
			//Not a submission, so clear prior element data and render the capture form.
			if (!"".equals(elementDataCreated)) {
				// Clears data from a previous pass so stale values do not survive a re-entry; the
				// reset makes the list recorded before returning empty.
				VoiceElementUtil.removePriorElementData(md, elementDataCreated);
					elementDataCreated = "";
			}
			VForm form = VForm.getNew(pref, "start");
			if (form.getUniqueFormNameFormat() != null)
				form.setName(FORM_NAME);

			//Set up the Field for capturing the digit value.
			VBuiltInField field = null;

			//get some verification values
			String minStr = config.getSettingValue("min_digit", md);
			String maxStr = config.getSettingValue("max_digit", md);
			// Integer.parseInt below throws NumberFormatException for non-numeric text.
			if(minStr == null || maxStr == null)
				throw new ElementException("max_digit and min_digit cannot be zero or null for " + md.getCurrentElement() + ".");
			int minDigit = Integer.parseInt(minStr);
			int maxDigit = Integer.parseInt(maxStr);
			if(minDigit <= 0 || maxDigit <= 0)
				throw new ElementException("max_digit and min_digit value should be greater than zero for " + md.getCurrentElement() + ".");

			// Falls back to a setting named "recognition" when inputmode is unset.
			String inputmode = config.getSettingValue("inputmode", md);
			if (inputmode == null) {
				inputmode = config.getSettingValue("recognition", md);
			}
			// 1 means DTMF, 2 means voice, and 3, the value kept for every other mode including
			// null, means both.
			int inputModeVar = 3;
			// The confidence property is added for every mode; the helper receives inputmode along
			// with the configured and default levels.
			VoiceElementUtil.addConfidenceProperty(vxml, inputmode,
                                       config.getSettingValue("digits_confidence_level", md), DEFAULT_CONFIDENCE);
                        if ("dtmf".equalsIgnoreCase(inputmode))
                        {
                            inputModeVar = 1;
                            // Equal bounds use the fixed-length constructor (for example, 4 and 4
                            // give exactly four digits); otherwise the min-max constructor is used
                            // (for example, 4 to 10).
                            if(minDigit == maxDigit)
                        	field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                         VBuiltInField.DTMF,
                                                         minDigit);
                            else field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                              VBuiltInField.DTMF,
                                                              minDigit, maxDigit);
                        }
                        else if ("voice".
                                 equalsIgnoreCase(inputmode)
                                 || "asr".equalsIgnoreCase(
                inputmode))
                        {
                            inputModeVar = 2;
                            if(minDigit == maxDigit)
                            	field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                         VBuiltInField.VOICE,
                                                         minDigit);
                            else field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                              VBuiltInField.VOICE,
                                                              minDigit, maxDigit);
                        } else
                        {
                            // Any other value, including "both" or null, allows both DTMF and
                            // voice.
                            if(minDigit == maxDigit)
                            	field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                         VBuiltInField.DTMF_AND_VOICE,
                                                         minDigit);
                            else field = VBuiltInField.getNew(pref, FIELD_NAME,
                                                              VBuiltInField.DTMF_AND_VOICE,
                                                              minDigit, maxDigit);
                        }
			//modal
			boolean modal = config.getBooleanSettingValue("modal", false, md);
			// field is non-null here because every branch above assigns it.
			field.setModal(modal);
			//maxnbest
			if(inputModeVar != 1)
			{
				// Used only when speech is possible; values of 0 or less are raised to 1, so 0
				// becomes 1.
				int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
				if(maxNBest <= 0) maxNBest = 1;
				MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
                        }
			//parent form
			field.setParentFormName(form.getCompleteFormName());

			// Used to build expressions such as name$.confidence and saved in scratch data,
			// because the submitted value is posted under this name.
			String completeFieldName = field.getCompleteFormItemName();

			// The form cannot be built without this group, hence the exception in the else branch.
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
			if (initialPrompt != null) {
				field.setPromptCount(1, initialPrompt.constructAudio(md));

				// Add noinput/nomatch/help events.
				NoMatchPrompt nomatch = new NoMatchPrompt(md, "nomatch_audio_group", "max_nomatch_count", getSubmitURL(), 3);

				// The nomatch and noinput events take their audio group and count setting names,
				// the submit URL, and 3, the documented default count.
				field.add(nomatch.getEvent());

				NoInputPrompt noinput = new NoInputPrompt(md,"noinput_audio_group", "max_noinput_count", getSubmitURL(), 3);

				field.add(noinput.getEvent());

				//See if the user defined a help audio group.
				List helpPromptList = config.getAudioGroupList("help_audio_group");
				// A help event is added only if a help group is configured.
				if (helpPromptList.size() > 0) {
					HelpPrompt help = new HelpPrompt(md,"help_audio_group");
					field.add(help.getEvent());
				}

				//Add filled block for main field
				field.add(VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref, secureLogging));

				//Add submit action
				VAction finalAction = VAction.getNew(pref, VAction.VAR,"completeNBestStr","",true);
				// Declares completeNBestStr as empty, runs the browser-specific n-best script, and
				// then sets confidence from the field's confidence shadow variable.
				VAction temp =  VAction.getNew(pref, VAction.SCRIPT,MiscVoiceElementUtil.getNBestScript(pref.getBrowserType()));
				finalAction.add(temp);
				temp = VAction.getNew(pref, VAction.VAR,"confidence",completeFieldName + "$.confidence",false);
				finalAction.add(temp);
				// The namelist carries confidence and completeNBestStr, which the next request
				// reads along with the field's own value.
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence completeNBestStr");

				field.add(finalAction);

				// Initial audio group
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
				// The log block is added first, so it precedes the field in the form.
				form.add(field);
				vxml.add(form);

 				// Records the list, which is empty after the removal above or on a first visit.
 				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreated, md);
				// Saved only after the form is fully built; the next request relies on this name
				// to find the submitted value.
				md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

				// No exit state yet; the submitted value arrives with the next request.
				return null;
			} else
				throw new ElementException("The initial_audio_group is required for " + md.getCurrentElement() + ".");
		}
	}
}
