/*
 * Builds a voice element that collects a number digit by digit and then asks the caller to confirm
 * it, returning to digit capture when the caller says no. addXmlBody runs once per request and
 * uses the scratch value "state" (null, then "digit", then "confirm") to pick which VoiceXML form
 * to build next. promptForDigit and promptForConfirm each add one form to the page and store the
 * field's complete name in scratch data, so the next request can read the posted value under that
 * name. The names of element data written so far are kept as a comma-joined list, so a re-prompt
 * after a disconfirmation can remove them. getSettings, getAudioGroups, getExitStates and
 * getElementData describe the element's configuration; addXmlBody returns the exit state strings
 * "done", "max_nomatch", "max_noinput" and "max_disconfirmed".
 */
package com.lanrenor.server.voiceElement.digit;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VIfGroup;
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
 * Has no instance state beyond constants; everything that must survive between requests is kept in
 * the VoiceElementData scratch data.
 */
public class MBasicDigitWithConfirm extends VoiceElementBase implements LanrenorElement
{
	// Form name constants 
	protected static final String FORM_NAME = "digitWCMainForm";
	/**
	 * The form names are applied only when VForm.getUniqueFormNameFormat() returns non-null;
	 * otherwise the form keeps the name it got from VForm.getNew.
	 */
	protected static final String CONFIRM_FORM_NAME = "digitWCConfirmForm";

	// Field name constants
	private static final String DIGIT_FIELD_NAME = "digit_capture_fld";
	/**
	 * Scratch key under which promptForDigit stores the digit field's complete name; addXmlBody
	 * uses the stored name as the key into reqParameters on the following request.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Passed to addConfidenceProperty when digits_confidence_level is not set, matching the 0.40
	 * default declared in getSettings.
	 */
	private static final String DEFAULT_DIGIT_CONFIDENCE = "0.4";
	private static final String CONFIRM_FIELD_NAME = "digit_confirm_fld";
	/**
	 * Scratch key written by promptForConfirm and read by addXmlBody to look up the caller's
	 * yes/no answer.
	 */
	private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
	/**
	 * Fallback for confirm_confidence_level, matching the 0.50 default in getSettings.
	 */
	private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";
	
	// Default NoInput and Timeout setting values
	private static final String DEFAULT_NOINPUT_TIMEOUT    = "5s";
	
	// Returns the name of the element.
	public String getElementName()
	{
		return "Digits_With_Confirm";
	}

	// Returns a description for the element.
	public String getDescription()
	{
		return "The Digits_With_Confirm voice element captures a number entered digit-by-digit by the caller and then presents a confirmation menu allowing the caller to re-enter the number if so desired.";
	}

	// Returns a display folder name for the element.
	public String getDisplayFolderName()
	{
		return "Number Capture";
	}

	// Returns an array of settings for the element
	public Setting[] getSettings() throws ElementException
	{
		// The size must be one more than the highest index used below. Indexes are fixed:
		// getAudioGroups reads settings[0] as inputmode, so inserting a setting ahead of it would
		// change which setting those dependencies point at.
		Setting[] settings = new Setting[14];
		
		// Add the predefined inputmode and noinput timeout settings
		settings[0] = new Setting(Setting.INPUTMODE);
		settings[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		
		// Add the digits_max_noinput_count setting
		settings[2] = new Setting
			("digits_max_noinput_count", 
			 "Digits Max NoInput Count", 
			 "The maximum number of noinput events allowed during digits capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", 
			 true, true, true, new Integer(0), null);
			 
		// Add the digits_max_nomatch_count setting
		settings[3] = new Setting
			("digits_max_nomatch_count", 
			 "Digits Max NoMatch Count", 
			 "The maximum number of nomatch events allowed during digits capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", 
			 true, true, true, new Integer(0), null);

		// Add the confirm_max_noinput_count setting
		settings[4] = new Setting
			("confirm_max_noinput_count", 
			 "Confirm Max NoInput Count", 
			 "The maximum number of noinput events allowed during confirmation. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", 
			 true, true, true, new Integer(0), null);

		// Add the confirm_max_nomatch_count setting
		settings[5] = new Setting
			("confirm_max_nomatch_count", 
			 "Confirm Max NoMatch Count", 
			 "The maximum number of nomatch events allowed during confirmation. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", 
			 true, true, true, new Integer(0), null);
		
		// Add the max_disconfirmed_count setting
		settings[6] = new Setting
			("max_disconfirmed_count",
			 "Max Disconfirmed Count",
			 "The maximum number of times a captured input can be disconfirmed. Possible values: int >= 0. 0 = infinite disconfirmations. Default = 3.",
			 true, true, true, new Integer(0), null);

		// Add the digits_confidence_level setting
		settings[7] = new Setting
			("digits_confidence_level", 
		     "Digits Confidence Level",
			 "The confidence level threshold to use during digits capture. Possible values: decimal (0.0 - 1.0). Default = 0.40.", 
			 true, true, true, new Float(0), new Float(1));
		
		// Add the confirm_confidence_level setting
		settings[8] = new Setting
			("confirm_confidence_level", 
			 "Confirm Confidence Level",
			 "The confidence level threshold to use during confirmation. Possible values: decimal (0.0 - 1.0). Default = 0.50.", 
			 true, true, true, new Float(0), new Float(1));
			 
		// Add the min_digit setting
		settings[9] = new Setting
			("min_digit", 
			 "Min Digits", 
			 "This is the minimum number of digits permitted by the voice element.", 
			 true, true, true, Setting.INT);
		 
		// Add the max_digit setting
		settings[10] = new Setting
			("max_digit", 
			 "Max Digits", 
			 "This is the maximum number of digits permitted by the voice element.", 
			 true, true, true, Setting.INT);
				  
		// Add the modal setting
		settings[11] = new Setting
			("modal", 
			 "Disable Hotlinks", 
			 "Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.", 
			 true, true, true, Setting.BOOLEAN);
	
		// Add Secure Logging setting
		settings[12] = new Setting 
			("secure_logging", 
			 "Secure Logging", 
			 "Whether or not to enable logging of potentially sensitive data of the Digits_With_Confirm element. If set to true, the element's potentially sensitive data will not log. Default = false.", 
			 true, true, true, Setting.BOOLEAN);
		
		// Add maxnbest setting
		settings[13] = new Setting
			("maxnbest", 
			 "Maxnbest", 
			 "Specifies the maximum number of speech recognition results that can be generated per voice input. Possible values: int >= 1. Default = 1.", 
			 true, true, true, Integer.valueOf(1), null);
		
		// Establish the default values
		settings[0].setDefaultValue("both");
		// Defaults are given as strings even for numeric settings. min_digit (9) and max_digit
		// (10) get no default, so if they are left unset promptForDigit throws an
		// ElementException.
		settings[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		settings[2].setDefaultValue("3");
		settings[3].setDefaultValue("3");
		settings[4].setDefaultValue("3");
		settings[5].setDefaultValue("3");
		settings[6].setDefaultValue("3");
		settings[7].setDefaultValue("0.40");
		settings[8].setDefaultValue("0.50");
		settings[11].setDefaultValue("false");
		settings[12].setDefaultValue("false");
		settings[13].setDefaultValue("1");
		
		// Add settings dependencies
		Dependency d1 = new Dependency(settings[0].getRealName(), "both",  Dependency.EQUAL);
		Dependency d2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray = new Dependency[]{d1, d2};
		
		settings[7].setDependencies(depArray);
		settings[8].setDependencies(depArray);
		settings[13].setDependencies(depArray);

		return settings;
	}

	// Returns the order in which the audio groups should be displayed in the AE.
	public String[] getAudioGroupDisplayOrder()
	{
		// Each entry must match a key that getAudioGroups puts into its map.
		String[] audioGroupOrder = new String[3];
		
		audioGroupOrder[0] = "Digits Capture";
		audioGroupOrder[1] = "Digits Confirm";
		audioGroupOrder[2] = "End";
		
		return audioGroupOrder;
	}

	// Returns an array of audio groups for the digit voice element
	public HashMap getAudioGroups() throws ElementException
	{
		// One map entry per display group, keyed by the same names as getAudioGroupDisplayOrder.
		HashMap audioGroups = new HashMap(3);
		AudioGroup[] digitsCaptureArray = new AudioGroup[4];
		AudioGroup[] digitsConfirmArray = new AudioGroup[5];
		AudioGroup[] endArray = new AudioGroup[1];
		
		digitsCaptureArray[0] = new AudioGroup
			("digits_initial_audio_group",
			 "Digits Initial",
			 "This audio group will be played on entry into the voice element.",
			 true, true);
		
		digitsCaptureArray[1] = new AudioGroup
			("digits_nomatch_audio_group",
			 "Digits NoMatch",
			 "This audio group will be played when the caller enters an invalid number.",
			 false, false);
		
		digitsCaptureArray[2] = new AudioGroup
			("digits_noinput_audio_group",
			 "Digits NoInput",
			 "This audio group will be played when the caller does not respond to the audio group to enter a digit value.",
			 false, false);
			
		digitsCaptureArray[3] = new AudioGroup
			("digits_help_audio_group",
			 "Digits Help",
			 "This audio group will be played when the caller says 'help' after being prompted to enter a digit value.",
			 false, false);
		
		digitsConfirmArray[0] = new AudioGroup
			("confirm_initial_audio_group",
			 "Confirm Initial",
			 "This audio group will be played after the caller enters a digit value, requesting the caller's confirmation of that number.",
			 true, true);
		
		digitsConfirmArray[1] = new AudioGroup
			("confirm_nomatch_audio_group",
			 "Confirm NoMatch",
			 "This audio group will be played when the caller enters an invalid confirmation.",
			 false, false);
		
		digitsConfirmArray[2] = new AudioGroup
			("confirm_noinput_audio_group",
			 "Confirm NoInput",
			 "This audio group will be played when the caller does not respond to the audio group to verify the number entered.",
			 false, false);
			
		digitsConfirmArray[3] = new AudioGroup
			("confirm_help_audio_group",
			 "Confirm Help",
			 "This audio group will be played when the caller says 'help' after being prompted to verify the number entered.",
			 false, false);
			 
		digitsConfirmArray[4] = new AudioGroup
			("disconfirmed_audio_group",
			 "Disconfirmed",
			 "This audio group will be played when the caller disconfirms the digit value entered.",
			 false, false);
		
		// The only group under "End"; promptForConfirm plays it when the confirmation field is
		// filled with "true".
		endArray[0] = new AudioGroup
			("yes_audio_group",
			 "Yes",
			 "This audio group will be played when the caller confirms the digit value entered.",
			 false, true);

		audioGroups.put("Digits Capture", digitsCaptureArray);
		audioGroups.put("Digits Confirm", digitsConfirmArray);
		audioGroups.put("End", endArray);
		
		// getSettings is rebuilt here only to read settings[0]'s real name, so inputmode must stay
		// at index 0.
		Setting[] settings = getSettings();
		
		// These two audio groups depend on the recognition setting being voice or both
		Dependency d1 = new Dependency(settings[0].getRealName(), "both",  Dependency.EQUAL);
		Dependency d2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray = new Dependency[]{d1, d2};
		
		// Only the help groups (index 3 in each array) get the speech-mode dependency; the other
		// groups have none.
		digitsCaptureArray[3].setDependencies(depArray);
		digitsConfirmArray[3].setDependencies(depArray);
		
		return audioGroups;
	}

	// Returns the exit states defined for the voice element.
	public ExitState[] getExitStates() throws ElementException
	{
		// The exit states declared here correspond to the strings addXmlBody returns: "done",
		// "max_nomatch", "max_noinput" and "max_disconfirmed".
		ExitState[] exitStates = new ExitState[4];

		exitStates[0] = new ExitState(ExitState.DONE);
		exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);
		exitStates[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

		return exitStates;
	}

	/***************************************************************************************************
	* This method returns an array of element data that is defined in the element.
	***************************************************************************************************/
	public ElementData[] getElementData() throws ElementException
	{
		// Declares three items. addXmlBody also writes confirm_value, value_secureLogging and
		// whatever the N-best parser adds.
		ElementData[] elementData = new ElementData[3];
		
		// Add the Digit Value Element Data
		elementData[0] = new ElementData
			(ElementData.VALUE);

		// Add the Confirm Value Element Data
		elementData[1] = new ElementData
			(ElementData.VALUE_CONFIDENCE);
			
		// Add the Confirm Confidence Element Data
		elementData[2] = new ElementData
			(ElementData.CONFIRM_CONFIDENCE);

		return elementData;
	}

	/***************************************************************************************************
	* Builds the VoiceXML for the current stage of the element: the digit capture first, then the
	* confirmation. Returns the exit state once the element is finished, or null to continue.
	**************************************************************************************************/
	public String addXmlBody
		(VMain vxml, 
		 Hashtable reqParameters, 
		 VoiceElementData md) 
		 throws VException, ElementException
	{
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref      = md.getPreference();
		VProperty   prop      = vxml.getProperties();
		
		// The no-input timeout property is added to the page on every call, before the early exit
		// checks and before the stage is chosen.
		String timeoutVal = config.getSettingValue("noinput_timeout", md);
		
		if (timeoutVal == null)
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, timeoutVal);
		}

		// Get element_data that has been created in the current element, if any (null if no element_data already created).
		String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
		if (elementDataCreated == null)
		{
			elementDataCreated = "";
		}

		// Any non-null value for one of these posted flags ends the element with the matching exit
		// state. They are checked before the state machine, so a reached limit always wins over
		// further prompting. maxDisconfirmed is posted by disconfirmAction, built below.
		if(reqParameters.get("maxNoMatch") != null)
		{
			return "max_nomatch";
		}
		if(reqParameters.get("maxNoInput") != null)
		{
			return "max_noinput";
		}
		if(reqParameters.get("maxDisconfirmed") != null)
		{
			return "max_disconfirmed";
		}
		
		// Get the inputmode parameter
		String inputmode = config.getSettingValue("inputmode", md);
		// if no inputmode parameter was specifically set, get the
		// recognition parameter
		if (inputmode == null)
		{
			inputmode = config.getSettingValue("recognition", md);
		}

		// if no recognition parameter either, set it to both.
		if (inputmode == null)
		{
			inputmode = "both";
		}

		boolean disconfirmLimitExists = false;
		int maxDisconfirm = 3;
		// parseInt throws NumberFormatException on a non-numeric value. For example "3" gives a
		// limit of 3; "0" or a negative value leaves disconfirmLimitExists false, so
		// disconfirmations are never capped.
		String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
		
		if (maxDisconfirmStr != null)
		{
			maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
		}
		
		if (maxDisconfirm > 0) // if the value for max_disconfirm_count is positive, then count is bounded
		{
			disconfirmLimitExists = true;
		}
		
		// The counter is seeded to "0" on the first call and then persists in scratch data across
		// requests, for the whole life of the element.
		String disconfirmCountStr = (String)md.getScratchData("disconfirmCount");
		
		if (disconfirmCountStr == null)
		{
			md.setScratchData("disconfirmCount", "0");
		}

		int disconfirmCount = Integer.parseInt((String)md.getScratchData("disconfirmCount"));

		// Get the input mode we need to set for the field
		int vInputMode;
		// Maps the mode to the codes the prompt builders use: "dtmf" becomes 1, "voice" or "asr"
		// becomes 2, and anything else, including "both" or an unknown value, becomes 3.
		// promptForConfirm tests for 1 and 2, and promptForDigit skips maxnbest only for 1.
		if ("dtmf".equalsIgnoreCase(inputmode)) 
		{
		    vInputMode = 1;
		}
		else if (
				"voice".equalsIgnoreCase(inputmode)
			|| 
				"asr".equalsIgnoreCase(inputmode)
		)
		{
		     vInputMode = 2;
		}
		else
		{
		     vInputMode = 3;
		}
		
		// Built on every call but used only when the disconfirm limit is reached and disconfirm
		// audio exists. It plays the disconfirmed group, sets maxDisconfirmed to true and submits
		// it, so the next request ends through the maxDisconfirmed check above.
		VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", pref);
		disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
		disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");
		
		// The state is null on the first call, "digit" once the digit form has been sent, and
		// "confirm" once the confirmation form has been sent.
		String state 				= (String)md.getScratchData("state");
		
		String submittedConfirmFieldName = (String)md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
		String confirmVal = null;
		// confirmVal stays null until promptForConfirm has stored a field name and a confirmation
		// form has posted back.
		if (submittedConfirmFieldName != null)
		{
			confirmVal = (String)(reqParameters.get(submittedConfirmFieldName));
		}
		
		// turnOnLogging is the inverse of secure_logging. It governs logging of the captured value
		// and the N-best results, while confidences are always logged with true.
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging) {
			turnOnLogging = false;
		}

		// put the existing element_data_created into a StringBuffer
		StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
		
		// The first time through this method, we set the state and
		// build all of the elements in the initial stage.
		if (state == null)
		{
			// First request: only the digit form is built. Element data created so far is saved
			// for later removal, and null tells the caller the element continues.
			md.setScratchData("state", "digit");
			elementDataCreatedStrBuff = promptForDigit(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return null;
		}
		else if (state.equals("digit")) // the caller was prompted for a digit
		{
			// Reads the posted digits under the complete field name promptForDigit stored on the
			// previous request. If that name is missing, value is set to null.
			String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
			String digitCaptureField      = null;
			if (submittedMainFieldName != null)
			{
				digitCaptureField = (String)(reqParameters.get(submittedMainFieldName));
			}
			
			String digitConfidence        = (String)(reqParameters.get("digit_confidence"));
			String completeNBestStr = (String) reqParameters.get("completeNBestStr");
			
			md.setElementData(
				"value",
				digitCaptureField,
				1,
				turnOnLogging);
				
			// With secure logging on, an extra entry holding asterisks is always logged in place
			// of the digits. Its name is added with a trailing comma so the next append stays
			// separated.
			if (secureLogging) 
			{
				// log that the value is digits, but with *'s
				md.setElementData(
					"value_secureLogging",
					"*****",
					0,
					true);
				elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
		
			}
			md.setElementData(
				"value_confidence",
				digitConfidence,
				2,
				true);
			// No trailing comma is added, so after a secure capture the list reads, for example,
			// "value_secureLogging,value,value_confidence". The N-best parser receives the same
			// buffer.
			elementDataCreatedStrBuff.append("value,value_confidence");
			
			// Log the complete N-Best string if it is available
			if (completeNBestStr != null)
			{
				VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
			}
			
			// Now prompt the caller to confirm the value
			md.setScratchData("state", "confirm");
			promptForConfirm(vxml, md, vInputMode);
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);

			return null;
		}
		else if ("true".equals(confirmVal))
		{
			md.setElementData("confirm_value", confirmVal, 3, true);
			md.setElementData("confirm_confidence", (String)(reqParameters.get("confirm_confidence")), 2, true);
			elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");
			
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return "done";
		}
		else	// The value was disconfirmed.
		{
			md.setElementData("confirm_value", confirmVal, 3, true);
			md.setElementData("confirm_confidence", (String)(reqParameters.get("confirm_confidence")), 2, true);
			elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");
			// The counter is incremented and stored before the limit check. With a limit of 3, the
			// first and second disconfirmations re-prompt for digits, and the third makes the
			// count equal 3 and takes the limit branch.
			disconfirmCount += 1;
	
			md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
			
			// Returns the disconfirm audio chosen for this count, or null; the result decides
			// between ending at once and playing audio first.
			VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);
		
			if (disconfirmLimitExists && (disconfirmCount == maxDisconfirm))
			{
				// Without audio the element exits right away. With audio, playMaxDisconfirmAud
				// plays it with disconfirmAction attached, and the exit arrives on the next
				// request through the posted maxDisconfirmed flag.
				if (disconfirmAud == null)
				{
					VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
					return "max_disconfirmed";
				}
				else
				{
					VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode, disconfirmAud, disconfirmAction);
					VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
					return null;
				}
			}
			else
			{
				// Back to digit capture. The disconfirm audio, if any, is passed along to be
				// played ahead of the initial digits prompt.
				md.setScratchData("state", "digit");
				elementDataCreatedStrBuff = promptForDigit(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);
				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
				return null;
			}
		}
	}
	
	/*************************************************************************
	* This method prompts the caller for a digit.
	*************************************************************************/
	private StringBuffer promptForDigit
		(VMain vxml,
		 VoiceElementData md,
		 int inputMode,
		 VAudio disconfirmAud,
		 StringBuffer elementDataCreatedStrBuff) throws VException, ElementException
	{
		// If this method is being called for the second time in an element,
		// we need to clear out any prior element data that was set.
		String elementDataCreated = elementDataCreatedStrBuff.toString();
		// A non-empty list means the digit form is being built again after a disconfirmation.
		// Every name in the list, including the confirm entries just appended, is handed to
		// removePriorElementData, and the method works with a fresh buffer from then on. The
		// caller must use the returned reference, not the one it passed in.
		if (!"".equals(elementDataCreated))
		{
			VoiceElementUtil.removePriorElementData(md, elementDataCreated);
			elementDataCreated = null;
			elementDataCreatedStrBuff = new StringBuffer(64);
			elementDataCreatedStrBuff.append("");
		}
		
		VPreference   pref      = md.getPreference();
		VoiceElementConfig config    = md.getVoiceElementConfig();
		VProperty     prop      = vxml.getProperties();

		int defaultMaxNomatch;
		int defaultMaxNoinput;

		// Default no-input and no-match limits used when the settings are not set
		defaultMaxNomatch = 3;
		defaultMaxNoinput = 3;
		
		// set the state of the element and add additional properties, if desired
		md.setScratchData("state", "digit");
		// Uses digits_confidence_level, or "0.4" when it is unset. The input mode is passed so the
		// helper can decide from it whether the property applies.
		VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("digits_confidence_level", md), DEFAULT_DIGIT_CONFIDENCE);
		
		// set up the form
		VForm form       = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
		{
			form.setName(FORM_NAME);
		}
		
		VBuiltInField field = null;
		String minStr = config.getSettingValue("min_digit", md);
		String maxStr = config.getSettingValue("max_digit", md);
		
		// Both settings must be present and positive; otherwise an ElementException is thrown, and
		// a non-numeric value makes parseInt throw first. For example, min 4 and max 4 take the
		// single-length overload with 4, while min 3 and max 6 take the two-argument range
		// overload.
		if (minStr != null && maxStr != null)
		{
			int minDigit = Integer.parseInt(minStr);
			int maxDigit = Integer.parseInt(maxStr);
			
			if (minDigit > 0 && maxDigit > 0)
			{
				if (minDigit == maxDigit)
				{
					field = VBuiltInField.getNew(pref, DIGIT_FIELD_NAME, inputMode, minDigit);
				}
				else
				{
					field = VBuiltInField.getNew(pref, DIGIT_FIELD_NAME, inputMode, minDigit, maxDigit);
				}
				
				boolean modal = config.getBooleanSettingValue("modal", false, md);
				field.setModal(modal);

				// maxnbest is set only for modes 2 and 3, where speech is possible. Values at or
				// below zero are forced to 1, so "0" becomes "1".
				if (inputMode != 1)
				{
					int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
					if (maxNBest <= 0)
					{
						maxNBest = 1;
					}
					MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
				}
				
				// The parent form name is assigned before the complete field name is read. That
				// complete name is used for the shadow variables, the confidence submission and
				// the scratch key.
				field.setParentFormName(form.getCompleteFormName());
				
				String completeFieldName = field.getCompleteFormItemName();
	
				// *** PROMPTS *** //
				VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("digits_initial_audio_group", 1);
				VAudio aud = null;
				VAudio initialAud = null;
				if (initialPrompt != null)
				{
					initialAud = initialPrompt.constructAudio(md);
				}
				else
				{
					// The initial digits prompt is mandatory; without it no form can be built.
					throw new ElementException("The digits_initial_audio_group is  required for " +  md.getCurrentElement() + " voice element.");
				}
	
				// initialAud is appended to the disconfirm audio object itself, so after a
				// disconfirmation the caller hears the disconfirm prompt followed by the initial
				// prompt.
				if (disconfirmAud != null)
				{
					disconfirmAud.add(initialAud);
					aud = disconfirmAud;
				}
				else
				{
					aud = initialAud;
				}
				field.setPromptCount(1, aud);
	
				// *** EVENTS & ACTIONS *** //
				NoMatchPrompt nomatch = new NoMatchPrompt(md, "digits_nomatch_audio_group", "digits_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
				field.add(nomatch.getEvent());
					
				NoInputPrompt noinput = new NoInputPrompt(md, "digits_noinput_audio_group", "digits_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
				field.add(noinput.getEvent());
				
				// A help event is attached only when the help audio group has at least one entry.
				List list = config.getAudioGroupList("digits_help_audio_group");
				if (list.size() > 0)
				{
					HelpPrompt help = new HelpPrompt(md, "digits_help_audio_group");
					field.add(help.getEvent());
				}
	
				boolean secureLogging = config.getBooleanSettingValue
				("secure_logging", 
				 false, md);
	
				// Unlike the confirmation field, this assignment receives secureLogging, so the
				// captured utterance follows the secure logging setting.
				field.add(VoiceElementUtil.getUtteranceInteractionAssignment(
						completeFieldName + "$.utterance",
						completeFieldName + "$.inputmode", 
						completeFieldName, 
						completeFieldName + "$.confidence", pref, secureLogging));
	
				// Fill action -- collects the N best results (if any) into completeNBestStr
				// and submits it together with the confidence.
				VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);
				finalAction.add(VAction.getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
				finalAction.add(VAction.getNew(pref, VAction.VAR, "digit_confidence", completeFieldName + 
					"$.confidence", false));
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog digit_confidence completeNBestStr");
	
				field.add(finalAction);
					
				// add the initial audio group log block to the form
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
					pref, null, "digits_initial_audio_group", completeFieldName));
					
				form.add(field);
				vxml.add(form);
				// Saved so the next call of addXmlBody can find the posted digits under this name.
				md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
			}		
			else
			{
				throw new ElementException("max_digit and min_digit value should be greater than zero for " +  md.getCurrentElement() + " voice element.");
			}
		}
		else
		{
			// Reached when min_digit or max_digit resolves to null.
			throw new ElementException("max_digit and min_digit cannot be zero or null for " +  md.getCurrentElement() + " voice element.");
		}
		// Returns the original buffer on a first prompt, or the fresh empty one after prior
		// element data was removed.
		return elementDataCreatedStrBuff;
	}
	
	/*************************************************************************
	* This method prompts the caller to confirm the captured digits.
	*************************************************************************/
	private void promptForConfirm
		(VMain vxml, 
		 VoiceElementData md,
		 int inputMode) throws VException, ElementException
	{
		VPreference   pref      = md.getPreference();
		VoiceElementConfig config    = md.getVoiceElementConfig();

		int defaultMaxNomatch;
		int defaultMaxNoinput;
		
		// Default no-input and no-match limits used when the settings are not set
		defaultMaxNomatch = 3;
		defaultMaxNoinput = 3;

		md.setScratchData("state", "confirm");
	
		// add confidence property, if appropriate
		VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIRM_CONFIDENCE);
		
		VForm form       = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
		{
			form.setName(CONFIRM_FORM_NAME);
		}
	
		// replay is read even though getSettings does not declare it. Only a case-insensitive
		// "true" enables it; null or any other value leaves it off.
		String replayStr = config.getSettingValue("replay", md);
		boolean replay = false;
		if(replayStr != null && replayStr.equalsIgnoreCase("true"))
		{
			replay = true;
		}
	
		// *** SETUP THE CONFIRM FIELD ** //
		VBuiltInField confirmField = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, CONFIRM_FIELD_NAME, inputMode);
	
		boolean modal = config.getBooleanSettingValue("modal", false, md);
		confirmField.setModal(modal);
	
		confirmField.setParentFormName(form.getCompleteFormName());
		String completeFieldName = confirmField.getCompleteFormItemName();
	
		// This grammar is used only by the replay link.
		VGrammar confirmGram = VGrammar.getNew(pref, true);

		// *** REPLAY ACTION *** //
		VEvent event = VEvent.getNew(pref, "replay_event");
		event.addCount(1);
		event.setReprompt(1, false);
		event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM, form.getCompleteFormName()));
	
		if(replay)
		{
	
			VLink link = null;
	
			// Mode 1 listens for DTMF key 3, mode 2 for the spoken word "replay", and mode 3 for
			// either.
			if(inputMode == 1)
			{
				confirmGram.setDtmfInline(new String[] {"3"});
				link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
			}
			else if(inputMode == 2)
			{
				confirmGram.setSpeechInline(new String[] {"replay"});
				link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
			}
			else //input mode == any
			{
				confirmGram.setSpeechInline(new String[] {"replay"});
				confirmGram.setDtmfInline(new String[] {"3"});
				link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
			}
	
			// The link and event are attached only when replay is enabled; otherwise the event
			// built above is never used.
			confirmField.setLinks(link);
			confirmField.add(event);
		}
	
		// *** PROMPTS *** //
		VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("confirm_initial_audio_group", 1);
		if (initialPrompt != null)
		{
			// The confirmation prompt is mandatory, so an ElementException is thrown if this audio
			// group is missing.
			confirmField.setPromptCount(1, initialPrompt.constructAudio(md));
		}
		else
		{
			throw new ElementException("The confirm_initial_audio_group is required for " +  md.getCurrentElement() + " voice element.");
		}
	
		// *** EVENTS & ACTIONS *** //
		NoMatchPrompt nomatch = new NoMatchPrompt(md, "confirm_nomatch_audio_group", "confirm_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
		confirmField.add(nomatch.getEvent());
			
		NoInputPrompt noinput = new NoInputPrompt(md, "confirm_noinput_audio_group", "confirm_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
		confirmField.add(noinput.getEvent());
		
		List list = config.getAudioGroupList("confirm_help_audio_group");
		if (list.size() > 0)
		{
			HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
			confirmField.add(help.getEvent());
		}
	
		// This call takes no secure logging argument, unlike the digit field's.
		confirmField.add(VoiceElementUtil.getUtteranceInteractionAssignment(
			completeFieldName + "$.utterance",
			completeFieldName + "$.inputmode", 
			completeFieldName, 
			completeFieldName + "$.confidence", pref));
	
		// The yes audio is optional. When present, it plays only if the field's value is "true",
		// before the confidence is submitted.
		VoiceElementConfig.AudioGroup yesPG = config.getAudioGroup("yes_audio_group", 1);
		if (yesPG != null)
		{
			VIfGroup ifg = VIfGroup.getNew(pref);
			ifg.add(
				MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true"),
				yesPG.constructAudio(md),
				VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref));
	
			confirmField.add(ifg);
		}
		
		// Copies the field's confidence into confirm_confidence and submits it; addXmlBody reads
		// it from reqParameters in both confirmation branches.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "confirm_confidence", completeFieldName + 
			"$.confidence", false);
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence");
	
		confirmField.add(finalAction);
		
		// add the initial audio group log block to the form
		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
			pref, null, "confirm_initial_audio_group", completeFieldName));
		
		form.add(confirmField);
		vxml.add(form);
		// Stored so that on the next request addXmlBody reads the caller's answer into confirmVal
		// under this name.
		md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
	}
}
