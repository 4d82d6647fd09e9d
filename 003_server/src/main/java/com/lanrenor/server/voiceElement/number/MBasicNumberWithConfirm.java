/*
 * Runs a number capture followed by a yes/no confirmation across several request round trips. The
 * scratch value "state" records where the caller is, and addXmlBody reads it on each call. With no
 * state it builds the number form. In the "number" state it stores the submitted value and builds
 * the confirm form. In any other state it reads the confirmation. A "true" answer exits "done";
 * any other answer bumps a scratch disconfirm counter and either prompts for the number again or
 * exits "max_disconfirmed". The getter methods describe the element's settings, audio groups, exit
 * states and element data.
 */
package com.lanrenor.server.voiceElement.number;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.IfCondition;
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
 * The Number_With_Confirm voice element captures a natural number entered by the caller
 * and then presents a confirmation menu allowing the caller to re-enter the number
 * if so desired.
 */
public class MBasicNumberWithConfirm extends VoiceElementBase implements LanrenorElement
{
	/*******************************************************************************
	 * Constants
	 *******************************************************************************/
	protected static final String FORM_NAME         = "numberWCMainForm";
	/**
	 * Used only when the confirm form reports a unique form name format; otherwise the form keeps
	 * the name "start".
	 */
	protected static final String CONFIRM_FORM_NAME = "numberWCConfirmForm";

	/**
	 * Base name of the number field; the complete field name is stored in scratch under
	 * SUBMIT_MAIN_FIELD_NAME_SCRATCH so the next request can find the submitted value.
	 */
	private static final String NUMBER_FIELD_NAME 			= "number_capture_fld";
	/**
	 * Scratch key written at the end of promptForNumber and read in the "number" state of
	 * addXmlBody.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Fallback passed to addConfidenceProperty when number_confidence_level has no value.
	 */
	private static final String DEFAULT_NUMBER_CONFIDENCE = "0.4";

	/**
	 * Base name of the boolean confirm field; its complete name is kept in scratch under
	 * SUBMIT_CONFIRM_FIELD_NAME_SCRATCH.
	 */
	private static final String CONFIRM_FIELD_NAME = "number_confirm_fld";
	/**
	 * Scratch key written at the end of promptForConfirm and read in addXmlBody to find the
	 * confirmation answer.
	 */
	private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";

	/**
	 * Fallback passed to addConfidenceProperty when confirm_confidence_level has no value.
	 */
	private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";
	/**
	 * Serves both as the declared default of the noinput timeout setting and as the value used
	 * when that setting resolves to null.
	 */
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";


    /**
     * This method returns the name of this type of element.
     *
     * @return String  the name of this element
     */
    public String getElementName() {
        return "Number_With_Confirm";
    }

    /**
     * This method returns the description of this type of element.
     *
     * @return String  the description of this element
     */
    public String getDescription() {
        return "The Number_With_Confirm voice element captures a natural number " +
        		"(which can include a decimal) entered by the caller " +
        		"and then presents a confirmation menu allowing the caller to " +
        		"re-enter the number if so desired.";
    }

    /**
     * This method returns the name of the display folder this element will
     * be displayed in.
     *
     * @return String  the suggested name of this element's display folder
     */
    public String getDisplayFolderName() {
        return "Number Capture";
    }

    /**
     * This method returns an array of settings this element uses.
     *
     * @return Setting[]    an array of settings this element uses
     * @throws ElementException
     */
    public Setting[] getSettings() throws ElementException {

    	// Positions matter: the defaults and dependencies below are assigned by index, and
    	// getAudioGroups reads element 0 as the input mode setting.
    	Setting settingArray[] = new Setting[12];
    	settingArray[0] = new Setting(Setting.INPUTMODE);
    	settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);

    	// The count settings take an Integer minimum of 0 and no maximum, which matches "0 =
    	// infinite" in their descriptions.
    	settingArray[2] = new Setting("number_max_noinput_count", "Number Max NoInput Count",
    			"The maximum number of noinput events allowed during number capture. " +
    			"Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
    			true, true, true, new Integer(0), null);

    	settingArray[3] = new Setting("number_max_nomatch_count", "Number Max NoMatch Count",
    			"The maximum number of nomatch events allowed during number capture. " +
    			"Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ",
    			true, true, true, new Integer(0), null);

    	settingArray[4] = new Setting("confirm_max_noinput_count", "Confirm Max NoInput Count",
    			"The maximum number of noinput events allowed during confirmation. " +
    			"Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
    			true, true, true, new Integer(0), null);

    	settingArray[5] = new Setting("confirm_max_nomatch_count", "Confirm Max NoMatch Count",
    			"The maximum number of nomatch events allowed during confirmation. " +
    			"Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ",
    			true, true, true, new Integer(0), null);

    	settingArray[6] = new Setting("max_disconfirmed_count", "Max Disconfirmed Count",
    			"The maximum number of times a captured input can be disconfirmed. " +
    			"Possible values: int >= 0. 0 = infinite disconfirmations. Default = 3. ",
    			true, true, true, new Integer(0), null);

    	// The confidence settings are bounded by Float limits from 0.0 to 1.0.
    	settingArray[7] = new Setting("number_confidence_level", "Number Confidence Level",
    			"The confidence level threshold to use during number capture. " +
    			"Possible values: decimal (0.0 - 1.0). Default = 0.40. ",
    			true, true, true, new Float(0.0f), new Float(1.0f));

    	settingArray[8] = new Setting("confirm_confidence_level", "Confirm Confidence Level",
    			"The confidence level threshold to use during confirmation. " +
    			"Possible values: decimal (0.0 - 1.0). Default = 0.50. ",
    			true, true, true, new Float(0.0f), new Float(1.0f));

    	// Read as "modal" by both prompt builders and applied to each built-in field through
    	// setModal.
    	settingArray[9] = new Setting("modal", "Disable Hotlinks",
			"Whether or not to disable all Hotlink elements and Local Hotlinks " +
			"for the duration of this element.",
			true, true, true, Setting.BOOLEAN);

    	// When true, addXmlBody passes logging=false for the captured value and writes a starred
    	// entry instead.
    	settingArray[10] = new Setting("secure_logging", "Secure Logging",
			"Whether or not to enable logging of potentially sensitive data of the " +
			"Number_With_Confirm element. If set to true, the element's potentially " +
			"sensitive data will not log. Default = false.",
			true, true, true, Setting.BOOLEAN);

    	// Declared minimum is 1; promptForNumber also forces any value of 0 or less up to 1.
    	settingArray[11] = new Setting("maxnbest", "Maxnbest",
    			"Specifies the maximum number of speech recognition results that can be " +
    			"generated per voice input. Possible values: int >= 1. Default = 1.",
    			true, true, true, Integer.valueOf(1), null);

      	// the default values
    	settingArray[0].setDefaultValue("both");
    	// Every default is given as a string; addXmlBody parses numeric ones such as
    	// max_disconfirmed_count with Integer.parseInt.
    	settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
    	settingArray[2].setDefaultValue("3");
    	settingArray[3].setDefaultValue("3");
    	settingArray[4].setDefaultValue("3");
    	settingArray[5].setDefaultValue("3");
    	settingArray[6].setDefaultValue("3");
    	settingArray[7].setDefaultValue("0.40");
    	settingArray[8].setDefaultValue("0.50");
    	settingArray[9].setDefaultValue("false");
    	settingArray[10].setDefaultValue("false");
    	settingArray[11].setDefaultValue("1");


    	// now for the specific dependencies
    	Dependency dependency1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
    	Dependency dependency2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);

    	Dependency dependenciesVoiceOnly[] = new Dependency[] { dependency1, dependency2 };

    	// The confidence levels and maxnbest concern speech recognition, so they are tied to the
    	// voice-capable input modes.
    	settingArray[7].setDependencies(dependenciesVoiceOnly);
    	settingArray[8].setDependencies(dependenciesVoiceOnly);

        settingArray[11].setDependencies(dependenciesVoiceOnly);

		return settingArray;
    }

    /**
     * This method returns an array containing the display folder names for
     * each of the audio groups that will be used by this element. The order
     * in which the names are listed in the array is the order in which the
     * groups will be displayed in the GUI.
     */
    public String[] getAudioGroupDisplayOrder() {
        // The folder names here must match the keys that getAudioGroups puts into its map.
        String[] audioGroupDisplayOrder = new String[3];
        audioGroupDisplayOrder[0] = "Number Capture";
        audioGroupDisplayOrder[1] = "Number Confirm";
		audioGroupDisplayOrder[2] = "End";
        return audioGroupDisplayOrder;
    }

    /**
     * This method returns a HashMap that maps the display folder names
     * (String objects) to an array (1 or more elements) of AudioGroup objects.
     *
     * @return HashMap     map of AudioGroup objects to display folder names
     * @throws ElementException
     */
    public HashMap getAudioGroups() throws ElementException {
        // Keyed by the same folder names that getAudioGroupDisplayOrder lists.
        HashMap audioGroups = new HashMap(3);

        // Index 3 of this array, the help group, receives the voice-only dependency near the end
        // of the method.
        AudioGroup mainPromptAudioGroups[] = new AudioGroup[4];
        // Only the initial groups are created with read and printable true; the retry and help
        // groups pass false for both.
        mainPromptAudioGroups[0] = new AudioGroup("number_initial_audio_group",
                "Number Initial",
                "This audio group will be played on entry into the voice element.",
                true,    // read
                true);   // printable

        mainPromptAudioGroups[1] = new AudioGroup("number_nomatch_audio_group",
                "Number NoMatch",
                "This audio group will be played when the caller enters an invalid number.",
                false,   // read
                false);  // printable

        mainPromptAudioGroups[2] = new AudioGroup("number_noinput_audio_group",
                "Number NoInput",
                "This audio group will be played when the caller does not " +
                "respond to the prompt to enter a number.",
                false,   // read
                false);  // printable

        mainPromptAudioGroups[3] = new AudioGroup("number_help_audio_group",
                "Number Help",
                "This audio group will be played when the caller says 'help' " +
                "after being prompted to enter a number.",
                false,   // read
                false);  // printable

        audioGroups.put("Number Capture", mainPromptAudioGroups);


        // Index 3 of this array is also the help group, so the shared offset below reaches the
        // help group in both arrays.
        AudioGroup confirmPromptAudioGroups[] = new AudioGroup[5];

        confirmPromptAudioGroups[0] = new AudioGroup("confirm_initial_audio_group",
                "Confirm Initial",
                "This audio group will be played after the caller enters a number, " +
                "requesting the caller's confirmation of that number.",
                true,    // read
                true);   // printable

        confirmPromptAudioGroups[1] = new AudioGroup("confirm_nomatch_audio_group",
                "Confirm NoMatch",
                "This audio group will be played when the caller enters an invalid confirmation.",
                false,   // read
                false);  // printable

        confirmPromptAudioGroups[2] = new AudioGroup("confirm_noinput_audio_group",
                "Confirm NoInput",
                "This audio group will be played when the caller does not " +
                "respond to the prompt to verify the number entered.",
                false,   // read
                false);  // printable

		confirmPromptAudioGroups[3] = new AudioGroup("confirm_help_audio_group",
				"Confirm Help",
				"This audio group will be played when the caller says 'help' " +
				"after being prompted to verify the number entered.",
				false,   // read
				false);  // printable

        confirmPromptAudioGroups[4] = new AudioGroup("disconfirmed_audio_group",
                "Disconfirmed",
                "This audio group will be played when the caller disconfirms " +
                "the number entered.",
                false,   // read
                false);  // printable

        audioGroups.put("Number Confirm", confirmPromptAudioGroups);


        AudioGroup endPromptAudioGroups[] = new AudioGroup[1];

        // Played by the confirm form when the boolean field is "true"; promptForConfirm treats
        // this group as optional.
        endPromptAudioGroups[0] = new AudioGroup("yes_audio_group",
                "Yes",
                "This audio group will be played when the caller " +
          		"confirms the number value entered.",
                false,   // read
                true);   // printable

        audioGroups.put("End", endPromptAudioGroups);

        // getSettings is called again only to get the input mode setting's real name, so element 0
        // of that array must remain the input mode setting.
        Setting[] settings = getSettings();
	    Dependency dependency1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
	    Dependency dependency2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);

	    Dependency dependenciesVoiceOnly[] = new Dependency[] { dependency1, dependency2 };

    	// Offset 3 points at "number_help_audio_group" and "confirm_help_audio_group". Reordering
    	// either array would attach the dependency to a different group.
    	int numberConfirmAudioGroupOffset = 3;

    	mainPromptAudioGroups[numberConfirmAudioGroupOffset].setDependencies(dependenciesVoiceOnly);
    	confirmPromptAudioGroups[numberConfirmAudioGroupOffset].setDependencies(dependenciesVoiceOnly);


        return audioGroups;
    }

    /**
     * This method returns an array containing the exit states for the
     * voice element.
     *
     * @return ExitState[] array of exit states for this voice element
     * @throws ElementException
     */
    public ExitState[] getExitStates() throws ElementException {
        // The strings returned by addXmlBody are "done", "max_nomatch", "max_noinput" and
        // "max_disconfirmed".
        ExitState exitStates[] = new ExitState[4];
        exitStates[0] = new ExitState(ExitState.DONE);
        exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);
        exitStates[3] = new ExitState(ExitState.MAX_DISCONFIRMED);
        return exitStates;
    }

    /**
     * This method returns an array containing the description of the
     * data returned from this voice element.
     *
     * @return ElementData[] description of the data returned by this voice element
     * @throws ElementException
     */
    public ElementData[] getElementData() throws ElementException {
        // The value entries are written in the "number" state; confirm_confidence is written once
        // the confirmation arrives.
        ElementData elementData[] = new ElementData[3];
        elementData[0] = new ElementData(ElementData.VALUE);
        elementData[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementData[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);
        return elementData;
    }

    /**
     * This method adds the body of the VXML page for this element to the
     * VoiceXML document.
     *
     * @param vxml The VoiceXML document.
     * @param reqParameterTable The request parameter hashtable.
     * @param voiceElementData The VoiceElementData object for this element.
     *
     * @return String  Should return null unless returning an exit state
     *
     * @throws VException, ElementException
     */
    public String addXmlBody(VMain vxml, Hashtable reqParameterTable,
                             VoiceElementData voiceElementData) throws VException, ElementException {
        // Called once per round trip. A null return keeps the element running with the VoiceXML
        // added to vxml, and a string return ends the element with that exit state.
        VoiceElementConfig vConfig = voiceElementData.getVoiceElementConfig();
        VPreference       vPref   = voiceElementData.getPreference();
        // Get the properties
        VProperty properties = vxml.getProperties();

        // A null setting value falls back to DEFAULT_NOINPUT_TIMEOUT, so the property is added on
        // every call.
        String timeout = vConfig.getSettingValue("noinput_timeout", voiceElementData);
        if (timeout == null) {
            properties.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        }
        else {
            properties.add(VProperty.NOINPUT_TIMEOUT, timeout);
        }

        // Comma-separated names of element data written so far by this element. promptForNumber
        // uses the list to remove that data before prompting again.
        String elementDataCreated = voiceElementData.getElementData(voiceElementData.getCurrentElement(), "element_data_created");
        if (elementDataCreated == null)
        	elementDataCreated = "";

    	// These request parameters are checked before the state. Any non-null value ends the
    	// element at once, whatever step the caller was in.
    	Object maxNoMatchExit = reqParameterTable.get("maxNoMatch");
		if (maxNoMatchExit != null)
			return "max_nomatch";

		Object maxNoInputExit = reqParameterTable.get("maxNoInput");
		if (maxNoInputExit != null)
			return "max_noinput";

        // The disconfirmed action built below declares maxDisconfirmed and submits it, so the
        // request it causes exits here.
        Object maxDisconfirmedExit = reqParameterTable.get("maxDisconfirmed");
		if (maxDisconfirmedExit != null)
			return "max_disconfirmed";

		// the default value is both if not set
		String inputmode = vConfig.getSettingValue("inputmode", voiceElementData);
		if (inputmode == null) {
		    inputmode = vConfig.getSettingValue("recognition", voiceElementData);
		}
		if (inputmode == null) {
			inputmode = "both";
		}

        // Read in the max_disconfirmed_count setting
		boolean maxDisconfirmedLimitExists = false;
		// Defaults to 3 when the setting is absent. A value of 0 or less turns the limit off, so
		// callers may disconfirm without end.
		int maxDisconfirmedLimit = 3;
		String maxDisconfirmedStr = vConfig.getSettingValue("max_disconfirmed_count", voiceElementData);
		if (maxDisconfirmedStr != null) {
			// Integer.parseInt throws NumberFormatException for a non-numeric setting value.
			maxDisconfirmedLimit = Integer.parseInt(maxDisconfirmedStr);
		}

		if (maxDisconfirmedLimit > 0) {
			maxDisconfirmedLimitExists = true;
		}

		int currentDisconfirmedCount = 0;
		// On the first call the scratch counter is seeded with "0", so the parse below always sees
		// a number. The counter persists across requests for this element.
		String scratchDataValue = (String) voiceElementData.getScratchData("disconfirmCount");
		if (scratchDataValue == null) {
			voiceElementData.setScratchData("disconfirmCount", "0");
		}
		currentDisconfirmedCount = Integer.parseInt((String) voiceElementData.getScratchData("disconfirmCount"));


        // 1 = dtmf, 2 = voice, 3 = both
        int audioInputMode;
        // Matching ignores case. Any value other than dtmf, voice or asr becomes mode 3, e.g.
        // "BOTH" or an unknown string.
        if ("dtmf".equalsIgnoreCase(inputmode)) {
            audioInputMode = 1;
        }
        else if ("voice".equalsIgnoreCase(inputmode) ||
                 "asr".equalsIgnoreCase(inputmode)) {
            audioInputMode = 2;
        } else { // both
            audioInputMode = 3;
        }

        // Built on every call but used only when the disconfirm limit is reached and disconfirm
        // audio exists.
        VAction disconfirmedFilledVAction =
        	VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", vPref);
		// Sets maxDisconfirmed to true and submits it, so the next request leaves through the
		// early check above.
		disconfirmedFilledVAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
		disconfirmedFilledVAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");

		// Retrieve state data
        String elementStateNumber = (String)voiceElementData.getScratchData("state");
        // Set only once promptForConfirm has run, so confirmValue stays null until a confirm form
        // has been submitted.
        String nameOfConfirmFld = (String) voiceElementData.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
        String confirmValue = null;
        if (nameOfConfirmFld != null) {
        	confirmValue = (String) reqParameterTable.get(nameOfConfirmFld);
        }

    	// logging settings
    	boolean logging = true;
    	// secure logging check
    	boolean isSecureLogging = vConfig.getBooleanSettingValue("secure_logging", false, voiceElementData);

    	if (isSecureLogging) {
    		logging = false;
    	}

        // Collects the names of element data written in this request, seeded with those from
        // earlier requests.
        StringBuffer elementDataCreatedBuf = new StringBuffer(elementDataCreated);

        // Start state
        if (elementStateNumber == null) {

        	// Start state: only the number form is built. Its initial prompt is played without
        	// disconfirm audio.
        	voiceElementData.setScratchData("state", "number");
        	elementDataCreatedBuf = promptForNumber(vxml, voiceElementData, audioInputMode, null, elementDataCreatedBuf);
        	VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);

        	// Null keeps the element active; the caller's answer comes back on the next request.
        	return null;
        }

        // Collect the number after the caller has been prompted for the number
        if ("number".equals(elementStateNumber)) {
        	// Complete field name stored by promptForNumber; if it is missing, numberViaSlash
        	// stays null and null is stored as the value.
        	String nameOfNumberFld = (String) voiceElementData.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
        	String numberViaSlash = null;
        	if (nameOfNumberFld != null)
        		numberViaSlash = (String) reqParameterTable.get(nameOfNumberFld);


        	// number_confidence and completeNBestStr are submitted by the number field's filled
        	// action built in promptForNumber.
        	String numberConf = (String) reqParameterTable.get("number_confidence");
    		String completeNBestStr = (String) reqParameterTable.get("completeNBestStr");

        	voiceElementData.setElementData("value", numberViaSlash, 2, logging);

        	// Secure logging stores a starred placeholder and lists its name so it is removed like
        	// the other data.
        	if (isSecureLogging) {
        		// Log 'stars' instead of value in case of secure logging
                voiceElementData.setElementData("value" + "_" + "secureLogging", "*****", 0, true);
                elementDataCreatedBuf.append("value").append("_").append("secureLogging").append(",");
        	}

    		voiceElementData.setElementData("value_confidence", numberConf, 2, true);
            elementDataCreatedBuf.append("value,value_confidence");

            // N-best results are parsed and logged only when the browser submitted them.
            if (completeNBestStr != null) {
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, voiceElementData, elementDataCreatedBuf, logging);
            }
	        // The state moves to "confirm" before the confirm form is built, so the next request
	        // takes the confirmation branch.
	        voiceElementData.setScratchData("state","confirm");
            // promptForConfirm does not touch the element data buffer; the names gathered above
            // are saved right after.
            promptForConfirm(vxml, voiceElementData, audioInputMode);
        	VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);

            return null;
        }

        // Collect the confirmation after the caller has been prompted for the confirmation
        else {

        	// If the confirm value is "true" then end the element
        	if ("true".equals(confirmValue)) {
        		voiceElementData.setElementData("confirm_value", confirmValue, 3, true);
        		voiceElementData.setElementData("confirm_confidence", (String) reqParameterTable.get("confirm_confidence"), 2, true);
        		elementDataCreatedBuf.append("confirm_value,confirm_confidence");

        		VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);
        		return "done";
        	}
            // If we got here then the confirm value is not "true"
        	voiceElementData.setElementData("confirm_value", confirmValue, 3, true);
    		voiceElementData.setElementData("confirm_confidence", (String) reqParameterTable.get("confirm_confidence"), 2, true);
            elementDataCreatedBuf.append("confirm_value,confirm_confidence");

            // Example with a limit of 3: the first and second disconfirmations prompt again, and
            // the third makes the count equal the limit and ends capture.
            currentDisconfirmedCount = currentDisconfirmedCount + 1;
        	voiceElementData.setScratchData("disconfirmCount", Integer.toString(currentDisconfirmedCount));

            // The current count is passed in, so the disconfirm audio can depend on how many times
            // the caller has said no.
            VAudio disconfirmedAudio = VoiceElementUtil.getDisconfirmAud(voiceElementData, vConfig, currentDisconfirmedCount);

        	// The test uses equality, so it fires on the single request where the count reaches
        	// the limit.
        	if (maxDisconfirmedLimitExists && (currentDisconfirmedCount == maxDisconfirmedLimit)) {

        		// With no disconfirm audio, the element exits at once.
        		if (disconfirmedAudio == null)
        		{
        			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);
        			return "max_disconfirmed";
        		}
        		else {

        			// With disconfirm audio, the audio is played first; its action submits
        			// maxDisconfirmed, and the following request exits "max_disconfirmed".
        			VoiceElementUtil.playMaxDisconfirmAud(vxml, voiceElementData, audioInputMode,
                                     disconfirmedAudio, disconfirmedFilledVAction);
        			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);
                	return null;
        		}
        	}
        	else { // disconfirm limit has not been reached
            	// Below the limit, the number is collected again with the disconfirm audio played
            	// ahead of the initial prompt.
            	voiceElementData.setScratchData("state", "number");
            	// The returned buffer replaces the local one, because promptForNumber clears the
            	// prior names and starts a new buffer.
            	elementDataCreatedBuf = promptForNumber(vxml, voiceElementData, audioInputMode, disconfirmedAudio, elementDataCreatedBuf);
            	VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedBuf, voiceElementData);

            	return null;
        	}

        }
    }

    /**
     * Build the form that prompts the caller for a number and rejects empty or
     * lone decimal point input.
     */
    private StringBuffer promptForNumber(VMain vxml, VoiceElementData voiceElementData, int audioInputMode,
    		VAudio disconfirmedAudio, StringBuffer elementDataCreatedBuf) throws VException, ElementException {
    	// A non-empty buffer means data was already written, for example on a re-prompt after a
    	// disconfirmation. That data is removed, including any written earlier in the same
    	// request, and a fresh buffer is returned.
    	String elementDataCreated = elementDataCreatedBuf.toString();
        if (!"".equals(elementDataCreated)) {
            VoiceElementUtil.removePriorElementData(voiceElementData, elementDataCreated);
            elementDataCreated = "";
            elementDataCreatedBuf = new StringBuffer(64);
            elementDataCreatedBuf.append(elementDataCreated);
        }

        VPreference        vPref        = voiceElementData.getPreference();
        VoiceElementConfig vConfig       = voiceElementData.getVoiceElementConfig();
        VProperty          vProperty     = vxml.getProperties();
        // Passed as the default counts to the nomatch and noinput prompt builders alongside the
        // configured setting names.
        int                defReMatchCnt = 3;
        int                defNoInpCnt   = 3;

        // Repeats the state assignment made by the caller, so the state is "number" whenever this
        // form is produced.
        voiceElementData.setScratchData("state","number");
        VoiceElementUtil.addConfidenceProperty(vxml, audioInputMode,
        		vConfig.getSettingValue("number_confidence_level", voiceElementData),
        		DEFAULT_NUMBER_CONFIDENCE);

        // Create form, set the form name
        VForm mainForm = VForm.getNew(vPref, "start");
        if (mainForm.getUniqueFormNameFormat() != null)
            mainForm.setName(FORM_NAME);

        // Create built-in number field
        VBuiltInField numberVBF =
            VBuiltInField.getNew(vPref, VBuiltInField.NUMBER, NUMBER_FIELD_NAME,
                                 audioInputMode);

		// the default value is false
		boolean modal = vConfig.getBooleanSettingValue("modal", false, voiceElementData);

		// n-best results only apply when voice input is possible
		if (audioInputMode != 1) {
			int maxNBest = vConfig.getIntSettingValue("maxnbest", 1, voiceElementData);
			if (maxNBest <= 0) {
				maxNBest = 1;
			}
			MiscVoiceElementUtil.setFormProperty(vPref.getBrowserType(), vProperty, Integer.toString(maxNBest));
		}

		numberVBF.setModal(modal);
        // The complete item name is read after the parent form is set. It is used in every
        // expression below and saved for the next request.
        numberVBF.setParentFormName(mainForm.getCompleteFormName());
        String completeFieldName = numberVBF.getCompleteFormItemName();

        // Create initial field prompt.
        VoiceElementConfig.AudioGroup field_int =
            vConfig.getAudioGroup("number_initial_audio_group", 1);
        VAudio field_audio;
        VAudio initialAudio;
        // number_initial_audio_group is required; without it the method throws ElementException
        // instead of building a form.
        if (field_int != null) {
        	initialAudio = field_int.constructAudio(voiceElementData);
            // add appends the initial audio onto the disconfirm audio object, so the caller hears
            // the disconfirm message and then the usual prompt.
            if (disconfirmedAudio != null) {
            	disconfirmedAudio.add(initialAudio);
            	field_audio = disconfirmedAudio;
            }
            else {
            	field_audio = initialAudio;
            }
            numberVBF.setPromptCount(1, field_audio);

            // Create nomatch element
            NoMatchPrompt no_match_prompt = new NoMatchPrompt(voiceElementData,
                    "number_nomatch_audio_group", "number_max_nomatch_count",
                    getSubmitURL(), defReMatchCnt);
            numberVBF.add(no_match_prompt.getEvent());

            // Create noinput element
            NoInputPrompt no_input_prompt = new NoInputPrompt(voiceElementData,
                    "number_noinput_audio_group", "number_max_noinput_count",
                    getSubmitURL(), defNoInpCnt);
            numberVBF.add(no_input_prompt.getEvent());

            // A help event is added only when a help audio group is configured.
            List help_list = vConfig.getAudioGroupList("number_help_audio_group");
            if (help_list.size() > 0) {
                HelpPrompt help_prompt = new HelpPrompt(voiceElementData, "number_help_audio_group");
                numberVBF.add(help_prompt.getEvent());
            }

            boolean isSecureLogging = vConfig.getBooleanSettingValue("secure_logging", false, voiceElementData);

            // Set the interaction variables & utterance
            VAction elseNomatchAction = VAction.getNew(vPref, VAction.ASSIGN, completeFieldName, "undefined", false);
            elseNomatchAction.add(VAction.THROW, VAction.NOMATCH);

            VAction setInteractionVariablesAndUtterance = VoiceElementUtil.getUtteranceInteractionAssignment(
            		completeFieldName + "$.utterance", completeFieldName + "$.inputmode",
            		completeFieldName, completeFieldName + "$.confidence",
            		vPref, isSecureLogging);

        	// completeNBestStr starts empty and is filled by the browser-specific n-best script
        	// before the submit.
        	setInteractionVariablesAndUtterance.add(VAction.getNew(vPref, VAction.VAR, "completeNBestStr", "", true));
        	setInteractionVariablesAndUtterance.add(VAction.getNew(vPref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(vPref.getBrowserType())));
        	setInteractionVariablesAndUtterance.add(VAction.VAR, "number_confidence", completeFieldName + "$.confidence", false);
			// The submitted names must match the parameters read in the "number" state of
			// addXmlBody.
			setInteractionVariablesAndUtterance.add(getSubmitURL(), "lanrenor_vxmlLog number_confidence completeNBestStr");

        	// Set the if condition
            VIfGroup checkValueIfGroup = VIfGroup.getNew(vPref);
            // Matches a field value of "." or "". Such input takes the nomatch action, while a
            // value like "12.5" reaches the else branch.
            IfCondition condition = new IfCondition(completeFieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, ".", true);
            condition.addORCondition(completeFieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, "", true);

            checkValueIfGroup.add(condition, null, elseNomatchAction);
            checkValueIfGroup.add(null, setInteractionVariablesAndUtterance);

			numberVBF.add(checkValueIfGroup);

			// The log block for the initial audio group is added to the form before the field.
			mainForm.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
							vPref, null, "number_initial_audio_group", completeFieldName));

			// Attach built-in field to form, and form to document
			mainForm.add(numberVBF);
			vxml.add(mainForm);

			// Saved only on success, so the next request can read the field from the request
			// parameters.
			voiceElementData.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

			return elementDataCreatedBuf;
        }
        else {
        	throw new ElementException("The number_initial_audio_group is " +
                 " required for " + voiceElementData.getCurrentElement() +
                 " voice element.");
        }
    }


    /**
     * Build the form that asks the caller to confirm the collected number.
     * Treats confirmation as a menu prompt.
     */
    private void promptForConfirm(VMain vxml,
                                  VoiceElementData voiceElementData, int audioInputMode) throws VException,
        ElementException {

        VPreference        vPref        = voiceElementData.getPreference();
        VoiceElementConfig vConfig       = voiceElementData.getVoiceElementConfig();
        // Default counts given to the confirm nomatch and noinput prompt builders.
        int defReMatchCnt = 3;
        int defNoInpCnt   = 3;

        // Same state as set by addXmlBody before the call, so the next request is handled as a
        // confirmation.
        voiceElementData.setScratchData("state",
                          "confirm");
        VoiceElementUtil.addConfidenceProperty(vxml, audioInputMode,
                                 vConfig.
                                 getSettingValue(
                                     "confirm_confidence_level",
                                     voiceElementData),
                                 DEFAULT_CONFIRM_CONFIDENCE);

        // Create form, set the form name
        VForm confirmForm = VForm.getNew(vPref, "start");
        // As with the number form, the name changes from "start" only when a unique form name
        // format exists.
        if (confirmForm.getUniqueFormNameFormat() != null)
            confirmForm.setName(CONFIRM_FORM_NAME);

        // Replay is on only for a case-insensitive "true"; a missing value or any other value
        // leaves it off.
        String replayStr = vConfig.getSettingValue("replay", voiceElementData);
        boolean replay = false;
        if ((replayStr != null) && (replayStr.equalsIgnoreCase("true"))) {
            replay = true;
        }

        // Create menu field
        VBuiltInField confirmVBF =
            VBuiltInField.getNew(vPref, VBuiltInField.BOOLEAN,
                                 CONFIRM_FIELD_NAME, audioInputMode);
		// the default value is false
		boolean modal = vConfig.getBooleanSettingValue("modal", false, voiceElementData);
		confirmVBF.setModal(modal);
        confirmVBF.setParentFormName(confirmForm.getCompleteFormName());
        String completeFieldName = confirmVBF.getCompleteFormItemName();

        // Create grammar & event for replay
        VGrammar replayGram = VGrammar.getNew(vPref, true);

        // The event jumps back to this confirm form, which plays the confirm prompt again.
        // Reprompt is set false for count 1.
        VEvent replayEvent = VEvent.getNew(vPref, "replay_event");
        replayEvent.addCount(1);
        replayEvent.setReprompt(1, false);
        replayEvent.addItem(1,
                            VAction.getNew(vPref, VAction.GOTO_FORM,
        					confirmForm.getCompleteFormName()));

		// If replay is true then tie grammar to link that goes to replay_event
		if (replay) {
			VLink replayLink = null;
	        // DTMF mode listens for key 3, voice mode for the word "replay", and mode 3 for both.
	        if (audioInputMode == 1) {
	        	replayGram.setDtmfInline(new String [] {"3"});
	        	replayLink = VLink.getNew(vPref, VLink.THROW_EVENT, "replay_event", replayGram);
	        } else if (audioInputMode == 2) {
	        	replayGram.setSpeechInline(new String [] {"replay"});
	        	replayLink =  VLink.getNew(vPref, VLink.THROW_EVENT, "replay_event", replayGram);
	        } else { // both
	        	replayGram.setSpeechInline(new String [] {"replay"});
	        	replayGram.setDtmfInline(new String [] {"3"});
	        	replayLink =  VLink.getNew(vPref, VLink.THROW_EVENT, "replay_event", replayGram);
	        }

			confirmVBF.setLinks(replayLink);
			confirmVBF.add(replayEvent);
		}

        // Create initial field prompt.
        VoiceElementConfig.AudioGroup confirm_int =
            vConfig.getAudioGroup("confirm_initial_audio_group",
                                  1);

        // confirm_initial_audio_group is required; otherwise ElementException is thrown.
        if (confirm_int != null) {
            confirmVBF.setPromptCount(1,
                                      confirm_int.constructAudio(
                                          voiceElementData));

            // Create nomatch element
            NoMatchPrompt no_match_prompt = new NoMatchPrompt(voiceElementData,
                    "confirm_nomatch_audio_group", "confirm_max_nomatch_count",
                    getSubmitURL(), defReMatchCnt);
            confirmVBF.add(no_match_prompt.getEvent());

            // Create noinput element
            NoInputPrompt no_input_prompt = new NoInputPrompt(voiceElementData,
                    "confirm_noinput_audio_group", "confirm_max_noinput_count",
                    getSubmitURL(), defNoInpCnt);
            confirmVBF.add(no_input_prompt.getEvent());

            // Create help element, if help group is specified
        	List help_list = vConfig.getAudioGroupList("confirm_help_audio_group");
            // Help is added only when confirm help audio is configured.
            if (help_list.size() > 0) {
                HelpPrompt help_prompt = new HelpPrompt(voiceElementData, "confirm_help_audio_group");
                confirmVBF.add(help_prompt.getEvent());
            }

            // Set the interaction variables & utterance
            VAction setInteractionVariablesAndUtterance = VoiceElementUtil.getUtteranceInteractionAssignment(
            		completeFieldName + "$.utterance", completeFieldName + "$.inputmode",
            		completeFieldName, completeFieldName + "$.confidence",
            		vPref);
            confirmVBF.add(setInteractionVariablesAndUtterance);

            // Add confirm true/yes choice AudioGroup
            VoiceElementConfig.AudioGroup yes_option_prompt = vConfig.getAudioGroup("yes_audio_group", 1);
            // Yes audio is optional. When present it plays and its interaction is recorded only
            // when the field equals "true".
            if (yes_option_prompt != null) {
            	// play the yes audio and record the interaction when the caller confirms
            	VIfGroup yesIfGroup = VIfGroup.getNew(vPref);
            	IfCondition condition = MiscVoiceElementUtil.getConfirmIfCondition(vPref, completeFieldName, "true");
            	yesIfGroup.add(condition, yes_option_prompt.constructAudio(voiceElementData),
            				   VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", vPref));

            	// Attach the if group to the field
            	confirmVBF.add(yesIfGroup);
            }

            // Set the interaction variables
            VAction finalAction = VAction.getNew(vPref, VAction.VAR, "confirm_confidence",
            		completeFieldName + "$.confidence", false);
            finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence");
            confirmVBF.add(finalAction);

			confirmForm.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
							vPref, null, "confirm_initial_audio_group",
                        	completeFieldName));
            // Attach field to form, and form to document
            confirmForm.add(confirmVBF);

            vxml.add(confirmForm);

            // The complete field name is stored so the next request can read the caller's answer
            // under it.
            voiceElementData.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);

        } else {
            throw new ElementException("The confirm_initial_audio_group is" +
                                       " required for " +
                                       voiceElementData.getCurrentElement() +
                                       ".");
        }
    }
}
