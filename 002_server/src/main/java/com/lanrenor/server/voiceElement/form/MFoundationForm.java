/*
 * Builds a configurable input-collection voice element. The getter methods publish its settings,
 * audio groups, exit states and element data for configuration. addXmlBody handles two requests in
 * turn. When nothing has been submitted, it renders a VXML form whose field carries the grammars,
 * prompts, nomatch/noinput/help handlers and a submit action, and it saves the field's complete
 * name in scratch data. On the next request it reads the value submitted under that name, together
 * with the n-best string, confidence and counters, and stores them as element data before
 * returning an exit port. The comma-separated list of element data names it creates is kept in one
 * element data entry, so a later fresh visit can clear those names through removePriorElementData.
 */
package com.lanrenor.server.voiceElement.form;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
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
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.util.HelpPrompt;
import com.lanrenor.server.voiceElement.util.NoInputPromptWithCounters;
import com.lanrenor.server.voiceElement.util.NoMatchPromptWithCounters;
import com.lanrenor.server.voiceElement.util.NoMatchPromptWithCountersWithoutUtterance;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
This voice element collects input from the user as defined by DTMF (touchtone)
or speech recognition grammars.
*/
public class MFoundationForm extends VoiceElementBase
	implements LanrenorElement
{

	/**
	 * Applied to the collection form only when the form reports a unique-name format; otherwise
	 * the form keeps the name it was given at creation.
	 */
	protected static final String FORM_NAME = "formMainForm";
	protected static final String DONE_FORM_NAME = "formDoneForm";
    /**
     * Field name used when the field_name setting is blank, missing or equal to this value; in
     * those cases the field also keeps its unique item-name format.
     */
    private static final String DEFAULT_MAIN_FIELD_NAME = "foundation_fld";

	/**
	 * Scratch-data key under which the build pass stores the field's complete name, so the submit
	 * pass knows which request parameter carries the caller's value.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";

    // default confidence level threshold
    private static final String DEFAULT_CONFIDENCE = "0.4";
	/**
	 * Serves both as the setting default and as the fallback written to the document when the
	 * noinput_timeout setting returns null.
	 */
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
	/**
	 * Element data entry holding a comma-separated list of every element data name this element
	 * has set, for example "collect_noinput_count,value,result,"; it is read back at the start of
	 * each request.
	 */
	private static final String ELEMENT_DATA_CREATED = "element_data_created";
    /**
     * Default for the overlay interval setting; the value is passed to the browser property as
     * written, unit suffix included.
     */
    private static final String DEFAULT_OVERLAY_INTERVAL = "1000ms";

	/**
	Returns the name of this element.

	@see com.lanrenor.server.voiceElement.LanrenorElement#getElementName
	@return name
	*/
	public String getElementName()
	{
		return "Form";
	}

	/**
	Returns the description of this element.

	@see com.lanrenor.server.voiceElement.LanrenorElement#getDescription
	@return description.
	*/
	public String getDescription()
	{
		return "This voice element collects input from the user as defined"
			+ NEW_LINE
			+ "by DTMF (touchtone) or speech recognition grammars.";
	}

	/**
	The display folder for this element.

	@see com.lanrenor.server.voiceElement.LanrenorElement#getDisplayFolderName
	@return String the name of the display folder
	*/
	public String getDisplayFolderName()
	{
		return "Form";
	}

	/**
	Returns the settings of this element, with their defaults and dependencies.

	@return Setting[]
	@see com.lanrenor.server.voiceElement.LanrenorElement#getSettings
	@throws ElementException
	*/
	public Setting[] getSettings() throws ElementException
	{
		// Twenty settings; the defaults and dependencies below refer to them by array index, so
		// inserting or reordering entries means updating those indexes too.
		Setting[] settingArray = new Setting[20];
		settingArray[0] = new Setting(Setting.INPUTMODE);
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		// The two trailing arguments match the stated range: a lower bound of 0 and no upper
		// bound.
		settingArray[2] = new Setting(
			"max_noinput_count",
			"Form Max NoInput Count",
			"The maximum number of noinput events allowed during input capture."
				+ NEW_LINE
				+ "Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
			true,
			true,
			true,
			new Integer(0),
			null);
		settingArray[3] = new Setting(
			"max_nomatch_count",
			"Form Max NoMatch Count",
			"The maximum number of nomatch events allowed during input capture."
				+ NEW_LINE
				+ "Possible values: int >= 0. 0 = infinite nomatches. Default = 3.",
			true,
			true,
			true,
			new Integer(0),
			null);
		// The bounds 0.0 and 1.0 mirror the documented decimal range; at runtime the value is
		// passed to VoiceElementUtil.addConfidenceProperty with the 0.4 fallback.
		settingArray[4] = new Setting(
			"confidence_level",
			"Form Confidence Level",
			"The confidence level threshold to use during input capture."
				+ NEW_LINE
				+ "Possible values: decimal (0.0 - 1.0). Default = 0.40. ",
			true,
			true,
			true,
			new Float(0.0F),
			new Float(1.0F));

		// addXmlBody splits each value on semicolons and accepts only one, three or five parts:
		// URL; weight;type;URL; or context;code;weight;type;URL. Any other count throws
		// ElementException.
		settingArray[5] = new Setting(
			"voice_grammar",
			"Voice Grammar",
			"External voice grammar. Syntax: [[language-context];[language-code];[weight];[type];]URL",
			false,
			false,
			true,
			Setting.STRING);
		// Accepted as one, two or four semicolon parts: URL; type;URL; or context;code;type;URL.
		settingArray[6] = new Setting(
			"dtmf_grammar",
			"DTMF Grammar",
			"External DTMF grammar. Syntax: [[language-context];[language-code];[type];]URL",
			false,
			false,
			true,
			Setting.STRING);

		// Accepted as one, two or four semicolon parts: keyword; weight;keyword; or
		// context;code;weight;keyword. A three-part value is rejected.
		settingArray[7] = new Setting(
			"voice_keyword",
			"Voice Keyword",
			"Inline voice grammar. Syntax: [[language-context];[language-code];[weight];]keyword,"
				+ NEW_LINE
				+ "where keyword can optionally be followed by [return value] (including brackets).",
			false,
			false,
			true,
			Setting.STRING);
		// Accepted as one or three semicolon parts: keypress; or context;code;keypress.
		settingArray[8] = new Setting(
			"dtmf_keypress",
			"DTMF Keypress",
			"Inline DTMF grammar. Syntax: [[language-context];[language-code];]keypress,"
				+ NEW_LINE
				+ "where keypress can optionally be followed by [return value] (including brackets).",
			false,
			false,
			true,
			Setting.STRING);

        // All configured values go into one link grammar on the field that throws the "help"
        // event, which the HelpPrompt handler catches.
        settingArray[9] = new Setting(
                    "help_voice_keyword",
                    "Help Voice Keyword",
                    "Defines a custom inline voice grammar to activate a \"help\" hotlink within "
                        + "the current Form element."
                        + NEW_LINE
                        + "Each configuration of this setting adds an option for the link grammar to "
                	    + "be matched."
                	    + NEW_LINE
                        + "The valid format is a string specifying just the utterance. For example - "
                        + "news report",
                	false,
                    false,
                	true,
                    Setting.STRING);

	    // Shares the help link grammar with the voice keywords; configuring either setting is
	    // enough to add the link.
	    settingArray[10] = new Setting(
        	        "help_dtmf_keypress",
                    "Help DTMF Keypress",
                    "Specifies a custom inline DTMF grammar to activate a \"help\" hotlink within the "
                        + "current Form element."
                        + NEW_LINE
                        + "Each configuration of this setting adds an option for the link grammar to "
                        + "be matched."
                	    + NEW_LINE
                        + "The valid format is a character (0-9, #, *) representing just the keypress. "
                        + "For example - #",
                	false,
                    false,
                	true,
                    Setting.STRING);
		// Read with a default of false and passed straight to the field's modal flag.
		settingArray[11] = new Setting(
			"modal",
			"Disable Hotlinks",
			"Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.",
			true,
			true,
			true,
			Setting.BOOLEAN);
        // A value other than the default is used literally, and the field's unique item-name
        // format is cleared, so the submitted parameter name is exactly this value.
        settingArray[12] = new Setting(
            "field_name",
			"Field Name",
			"Specifies the value to assign to the VXML field name attribute. Default = " + DEFAULT_MAIN_FIELD_NAME + ".",
            true,
            true,
            true,
            Setting.STRING);

        // When set, it becomes the field's slot, and it also replaces the field name as the name
        // assigned to every inline grammar entry.
        settingArray[13] = new Setting(
            "slot_name",
			"Field Slot",
			"Specifies the name to assign to the VXML field slot attribute."
				+ NEW_LINE
				+ "If left unspecified, the field will not have a slot attribute.",
            false,
            true,
            true,
            Setting.STRING);

        // Compared with the "name:value" pieces of '+'-joined n-best interpretations; each match
        // creates element data named slot plus hypothesis number, for example city1.
        settingArray[14] = new Setting(
            "slot_element_data",
			"Slot Element Data",
			"Specifies the slot names in the Form grammars for which element data should be created."
				+ NEW_LINE
				+ "This is a repeatable setting so multiple slot names can be specified."
				+ NEW_LINE
				+ "For each slot configured, element data using the same exact configuration"
				+ NEW_LINE
				+ "value will be created to store the value returned by that slot.",
            false,
            false,
            true,
            Setting.STRING);
        // At runtime a value of 0 or less is forced to 1. The value is applied only when the input
        // mode is not DTMF-only.
        settingArray[15] = new Setting(
    		"maxnbest",
    		"Maxnbest",
    		"Specifies the maximum number of speech recognition results that can be generated per voice input."
                + NEW_LINE
                + "Possible values: int >= 1. Default = 1.",
    		true,
    		true,
    		true,
    		new Integer(1),
    		null);
        // When true, the value, result, n-best utterance, interpretation and slot data are flagged
        // not to log, and a masked "*****" copy with a _secureLogging suffix is stored beside each
        // one.
        settingArray[16] = new Setting(
            "secure_logging",
            "Secure Logging",
            "Whether or not to enable logging of potentially sensitive data of the Form element."
  		    + NEW_LINE
            + "If set to true, the element's potentially sensitive data will not log. Default = false." ,
            true,
            true,
            true,
            Setting.BOOLEAN);
        
        // Written as a field property only when the input mode is not "dtmf".
        settingArray[17] = new Setting(
            "recordutterance",
            "recordutterance",
            "To enable or disable the recording of user utterances.",
            true,
            true,
            true,
            Setting.BOOLEAN);
        
        // Written as a field property only when the input mode is not "voice".
        settingArray[18] = new Setting(
	            "dtmf_overlay",
	            "DTMF Overlay",
	            "Generates random DTMF Digits tone at random duration while DTMF recognition in progress",
	            true,
	            true,
	            true,
	            Setting.BOOLEAN);
	    // Added to the field properties only when dtmf_overlay is true.
	    settingArray[19] = new Setting(
	    		"dtmf_overlay_interval",
	            "DTMF Overlay Interval",
	            "Time Interval (in ms) between two DTMF tones generation (+-25% of mentioned duration, e.g. between 750ms - 1250ms for 1000ms)",
	            true,
	            true,
	            true,
	            Setting.STRING);

        //Setting Defaults
		settingArray[0].setDefaultValue("both");
		// The configuration default is "0.40", while addXmlBody falls back to DEFAULT_CONFIDENCE
		// ("0.4"); both are the same number.
		settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("0.40");
		settingArray[11].setDefaultValue("false");
		settingArray[12].setDefaultValue(DEFAULT_MAIN_FIELD_NAME);
		settingArray[15].setDefaultValue("1");
		settingArray[16].setDefaultValue("false");
		settingArray[17].setDefaultValue("false");
		settingArray[18].setDefaultValue("false");
		settingArray[19].setDefaultValue(DEFAULT_OVERLAY_INTERVAL);
		
		//Dependencies
        Dependency dep1 = new Dependency(settingArray[0].getRealName(),
                                        "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(settingArray[0].getRealName(),
                                        "voice", Dependency.EQUAL);
        Dependency dep3 = new Dependency(settingArray[0].getRealName(),
                                        "dtmf", Dependency.EQUAL);
        // Voice-only settings are tied to inputmode "both" or "voice", and DTMF-only settings to
        // "both" or "dtmf".
        Dependency[] depArray1 = {dep1, dep2};
        Dependency[] depArray2 = {dep1, dep3};
        settingArray[5].setDependencies(depArray1);
        settingArray[7].setDependencies(depArray1);
        settingArray[4].setDependencies(depArray1);
        settingArray[9].setDependencies(depArray1);
        settingArray[15].setDependencies(depArray1);
        settingArray[17].setDependencies(depArray1);
        settingArray[6].setDependencies(depArray2);
        settingArray[8].setDependencies(depArray2);
        settingArray[10].setDependencies(depArray2);
        settingArray[18].setDependencies(depArray2);
        // The overlay interval depends on the overlay flag being "true".
        Dependency dep4 = new Dependency(settingArray[18].getRealName(),
                "true", Dependency.EQUAL);
        Dependency[] depArray3 = {dep4};
        settingArray[19].setDependencies(depArray3);

		return settingArray;

	}
	/**
	 * This method orders the Audio groups
	 */
	public String[] getAudioGroupDisplayOrder()
	{
		// These names must equal the keys used in getAudioGroups.
		String[] displayOrder = new String[2];
		displayOrder[0] = "Form Data Capture";
		displayOrder[1] = "End";
		return displayOrder;
	}
	/**
	 *This method Stores the Ordered audio groups in a HashMap
	 */

	public HashMap getAudioGroups() throws ElementException{
		//create the hashmap
	    HashMap groups = new HashMap(2);
			// Four capture groups. addXmlBody throws when initial_audio_group has no entry, and
			// adds the help handler only when help_audio_group has entries.
			AudioGroup[] audioGroupArray = new AudioGroup[4];
			audioGroupArray[0] =
				new AudioGroup(
					"initial_audio_group",
					"Form Initial",
					"This audio group will be played on entry into the voice element.",
					true,
					true);
			audioGroupArray[1] =
				new AudioGroup(
					"nomatch_audio_group",
					"Form NoMatch",
					"This audio group will be played when the caller enters an invalid value.",
					false,
					false);
			audioGroupArray[2] =
				new AudioGroup(
					"noinput_audio_group",
					"Form NoInput",
					"This audio group will be played when the caller does not respond to the prompt to enter a value.",
					false,
					false);
			audioGroupArray[3] =
				new AudioGroup(
					"help_audio_group",
					"Form Help",
					"This audio group will be played when the caller says 'help' after being prompted to enter a value.",
					false,
					false);
			// The key matches the first display-order name.
			groups.put("Form Data Capture", audioGroupArray);

			AudioGroup[] endArray = new AudioGroup[1];
			// The End group is played by addXmlBody after a value is accepted, under the name
			// done_audio_group.
			endArray[0] = new AudioGroup(AudioGroup.DONE);
			groups.put("End", endArray);

			return groups;

	}
	//Creates the exit State

	public ExitState[] getExitStates() throws ElementException {

		// These correspond to the strings addXmlBody returns: "done", "max_nomatch" and
		// "max_noinput". The build pass returns null and takes no exit.
		ExitState[] exitStateArray = new ExitState[3];
		exitStateArray[0] = new ExitState(ExitState.DONE);
		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
		return exitStateArray;

	}
	//Creates the Element Data

	public ElementData[] getElementData() throws ElementException {
		// The declared data; addXmlBody also sets result, confidence, nbest* entries, collect
		// counters and per-slot entries at runtime.
		ElementData[] elementDataArray = new ElementData[4];
		elementDataArray[0] = new ElementData("value", "This element data contains the caller's input.");
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementDataArray[2] = new ElementData("nbestLength", "This stores the number of n-best hypotheses generated by the speech engine.");
        elementDataArray[3] = new ElementData("filename", "This contains the Waveform URI.");

		return elementDataArray;

	}

	/**
	 * Create the VXML body text for the voice element.
	 *
	 * @param vxml the V document in which to insert vxml text
	 * @param reqParameters parameters passed for this element
	 * @param voiceData the VoiceElementData representing the session - used to
	 * set element data
	 * @return the name of the port that the session should transition to
	 * @throws VException
	 */
	public String addXmlBody(
		VMain vxml,
		Hashtable reqParameters,
		VoiceElementData voiceData)
		throws VException, ElementException
	{
		// Per-element configuration and browser preferences; both are read on the build pass and
		// on the submit pass.
		VoiceElementConfig config = voiceData.getVoiceElementConfig();

		VPreference pref = voiceData.getPreference();

		// Null until a build pass has stored the field name, so on a first visit foundationField
		// stays null and the form is built.
		String submittedMainFieldName =
			(String) voiceData.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);

		String foundationField = null;
		// get the inputted value if it exists in the request parameters
		if (submittedMainFieldName != null)
		{
			foundationField =
				(String) reqParameters.get(submittedMainFieldName);
		}

        // get the complete n-best string
		String completeNBestStr = (String)reqParameters.get("completeNBestStr");

		// Compared below against two browser type strings that need extra submit handling.
		String browserName = pref.getBrowserType();

        // these browsers submit the value in the multiple slot string
        if ((browserName.equals("osb_osr_01") ||
        	 browserName.equals("nortel_osr_01") ) && foundationField == null) {
			foundationField = (String)reqParameters.get("multipleSlotStr");
		}

		// get confidence score string
		String confidence = (String)reqParameters.get("confidence");

		// Document-level properties; the noinput timeout and browser properties are written on
		// every pass, including the submit pass.
		VProperty prop = vxml.getProperties();

		// noinput timeout, falling back to the default
		String timeout = config.getSettingValue("noinput_timeout", voiceData);
		if (timeout == null) {
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		} else {
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}
		// Browser-specific properties are added after the timeout, into the same property set.
		MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);
		// Declares the counter variables that the nomatch and noinput handlers and the submit
		// namelist use.
		VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);
		// Document variable later assigned from the field's recording shadow variable and
		// submitted by the final action.
		vxml.add("utterance_filename", "", true);

		// Names recorded on earlier requests; an empty string is used when none exist, so the
		// appends below never start from null.
		String elementDataCreated =
			voiceData.getElementData(
				voiceData.getCurrentElement(),
				ELEMENT_DATA_CREATED);
		if (elementDataCreated == null)
		{
			elementDataCreated = "";
		}

        // Set collect MaxMatch/MaxNoInput Element Data
		String collect_noinput_count = (String) reqParameters.get("noinput_count");
		String collect_nomatch_count = (String) reqParameters.get("nomatch_count");

		// Each submitted counter is stored and its name added to the list, so a later build pass
		// clears it.
		if (collect_noinput_count != null) {
			voiceData.setElementData("collect_noinput_count", collect_noinput_count, 1, true);
			elementDataCreated = elementDataCreated + "collect_noinput_count,";
		}
		if (collect_nomatch_count != null) {
			voiceData.setElementData("collect_nomatch_count", collect_nomatch_count, 1, true);
			elementDataCreated = elementDataCreated + "collect_nomatch_count,";
		}

		// Read before the exit checks because the max-nomatch exit also records the recording URI.
		String utterance_filename = (String) reqParameters.get("utterance_filename");
		
		// Check the max nomatch and max noinput counters first ...
		if (reqParameters.get("maxNoMatch") != null)
		{
			voiceData.setElementData("filename", utterance_filename, 0, true);
			voiceData.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
			return "max_nomatch";
		}
		if (reqParameters.get("maxNoInput") != null)
		{
			voiceData.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
			return "max_noinput";
		}

		// Read here because both the build pass (as a field property) and the submit pass (to mask
		// element data) use it.
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, voiceData);
		String inputmode = config.getSettingValue("inputmode", voiceData);

		// No input submitted yet: build the collection form
		if (foundationField == null && completeNBestStr == null)
		{
			// Entries left from a previous visit to this element are set to null before collecting
			// again, and the list starts over as empty.
			if (elementDataCreated != null && !elementDataCreated.equals(""))
			{
				// remove all element data that has been created
				removePriorElementData(voiceData, elementDataCreated);
				elementDataCreated = "";
			}

			// The collection form, named FORM_NAME only when unique naming is active.
			VForm form = VForm.getNew(pref, "start");
			if (form.getUniqueFormNameFormat() != null)
			{
				form.setName(FORM_NAME);
			}
			VBuiltInField field = null;
			VProperty property = null;
			// 1 = DTMF only, 2 = voice only, 3 = both. Any other inputmode value, including null,
			// falls to the "both" branch.
			int inputModeVar = 3;

            // The confidence property is added from the setting, with "0.4" as the fallback.
            VoiceElementUtil.addConfidenceProperty(vxml, inputmode,
                                        config.getSettingValue("confidence_level", voiceData),
                                        DEFAULT_CONFIDENCE);

			// Add the input modes property to the form
			if ("dtmf".equalsIgnoreCase(inputmode))
			{
				property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf");
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF);
				inputModeVar = 1;
			}
			else if (    "voice".equalsIgnoreCase(inputmode)
			          || "asr".equalsIgnoreCase(inputmode) )
			{
				property = VProperty.getNew(pref, VProperty.INPUT_MODES, "voice");
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);
				inputModeVar = 2;
			}
			else
			{
				property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf voice");
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);
				inputModeVar = 3;
			}

			// Add the field for the form
			String myFieldName = config.getSettingValue("field_name", voiceData);
			// Example: field_name "acct" gives a field named exactly "acct"; a blank value or
			// "foundation_fld" gives the default name with unique naming kept.
			if ( (myFieldName != null) && (!"".equals(myFieldName)) && (!DEFAULT_MAIN_FIELD_NAME.equals(myFieldName)) )
			{
				field.setName(myFieldName);
				field.setUniqueFormItemNameFormat(null);
			}
			else
                field.setName(DEFAULT_MAIN_FIELD_NAME);

			field.setParentFormName(form.getCompleteFormName());
			// This complete name is what the final action's shadow-variable expressions
			// ($.utterance, $.confidence and so on) refer to, and it is what the next request
			// looks up in its parameters.
			String completeFieldName = field.getCompleteFormItemName();
			
			boolean addHelpLinkGrammars = false;
			// A separate grammar, used only for the help link.
			VGrammar helpGram = VGrammar.getNew(pref, true);
			if (voiceData.getDocumentLanguage() != null) {
				helpGram.setLanguage(voiceData.getDocumentLanguage());
			}
			String[] helpVoice = config.getSettingValues("help_voice_keyword", voiceData);
            if ( helpVoice != null ) {
	                addHelpLinkGrammars = true;
                    helpGram.setSpeechInline(helpVoice);
            }
			String[] helpDtmf = config.getSettingValues("help_dtmf_keypress", voiceData);
            if ( helpDtmf != null ) {
	                addHelpLinkGrammars = true;
                    helpGram.setDtmfInline(helpDtmf);
            }

			// The link is added only when at least one help setting has values.
			if ( addHelpLinkGrammars ) {
				VLink helpLink = VLink.getNew(pref, VLink.THROW_EVENT, "help", helpGram);
                field.setLinks(helpLink);
            }

            boolean modal = config.getBooleanSettingValue("modal", false, voiceData);
            field.setModal(modal);

			// The secure-logging flag is always written to the field. If the field already has
			// properties, it is added to them; otherwise a new property set is created.
			VProperty fieldProp = field.getProperties();
			if (fieldProp == null) {
				fieldProp = VProperty.getNew(
									pref,
									"com.cisco.secureLogging",
									secureLogging ? "true" : "false");
				field.setProperties(fieldProp);
			} else {
				fieldProp.add("com.cisco.secureLogging", secureLogging ? "true" : "false");
			}
                        
                        // Utterance recording applies only when voice input is possible.
                        if (!"dtmf".equalsIgnoreCase(inputmode)) {
				boolean recordutterance = config.getBooleanSettingValue("recordutterance", false, voiceData);
                                if (fieldProp == null) {
					fieldProp = VProperty.getNew(
										pref,
										"recordutterance",
										recordutterance ? "true" : "false");
					field.setProperties(fieldProp);
				} else {
					fieldProp.add("recordutterance", recordutterance ? "true" : "false");
				}
                        }
                        // The DTMF overlay applies only when DTMF input is possible; an "asr"
                        // input mode also passes this check.
                        if (!"voice".equalsIgnoreCase(inputmode)) {
				boolean dtmfOverlay = config.getBooleanSettingValue("dtmf_overlay", false, voiceData);
				if (fieldProp == null) {
					fieldProp = VProperty.getNew(
										pref,
										"com.cisco.dtmfoverlay",
										dtmfOverlay ? "true" : "false");
					field.setProperties(fieldProp);
				} else {
					fieldProp.add("com.cisco.dtmfoverlay", dtmfOverlay ? "true" : "false");
				}
				if (dtmfOverlay) {
					// The configured interval string is passed through unchanged, for example
					// "1000ms".
					fieldProp.add("com.cisco.dtmfoverlayinterval", config.getSettingValue("dtmf_overlay_interval", voiceData));
				}
                        }
			
			// Only need to set properties if inputModeVar is not DTMF only
			if (inputModeVar != 1) {

                int maxNBest = config.getIntSettingValue("maxnbest", voiceData);

                if (maxNBest <= 0) {
                    maxNBest = 1;
                }

                MiscVoiceElementUtil.setFormProperty(browserName, prop, maxNBest + "");
			}

			// The input-modes property chosen above goes on the form.
			form.setProperties(property);

			// Get the asr and dtmf grammars from the config file
			String[] asr = config.getSettingValues("voice_grammar", voiceData);
			if(asr == null) {
                asr = config.getSettingValues("asr_grammar", voiceData);
			}
			String[] dtmf = config.getSettingValues("dtmf_grammar", voiceData);
			// pull out and store immediately values for asr grammars
			String[] asrTemp = config.getSettingValues("voice_keyword", voiceData);
			if(asrTemp == null) {
                asrTemp = config.getSettingValues("asr_keyword", voiceData);
			}

			// Parallel arrays: index i of each array describes asrTemp[i].
			String[] asrInline = null;
			String[] asrValue = null;
			String[] asrWeight = null;
			String[] asrLang1 = null;
			String[] asrLang2 = null;
			if (asrTemp != null)
			{
				int arrayLen = asrTemp.length;
				asrInline = new String[arrayLen];
				asrValue = new String[arrayLen];
				asrWeight = new String[arrayLen];
				asrLang1 = new String[arrayLen];
				asrLang2 = new String[arrayLen];

				for (int i = 0; i < arrayLen; i++)
				{
					// Example: "ctx;en;0.8;yes [1]" splits into four parts, giving context "ctx",
					// code "en", weight "0.8" and keyword "yes [1]". split drops trailing empty
					// strings, so "yes;" counts as one part.
					String entry = asrTemp[i].trim();

					String[] parts = entry.split(";");
					String lang1Part = null;
					String lang2Part = null;
					String weightPart = null;
					String keywordPart = null;
					if (parts.length == 1)
					{
						keywordPart = trim(parts[0]);
					}
					else if (parts.length == 2)
					{
						keywordPart = trim(parts[1]);
						weightPart = trim(parts[0]);
					}
					else if (parts.length == 4)
					{
						keywordPart = trim(parts[3]);
						weightPart = trim(parts[2]);
						lang2Part = trim(parts[1]);
						lang1Part = trim(parts[0]);
					}
					else
					{
						throw new ElementException(
							"The \"Voice Keyword\" setting for "
								+ voiceData.getCurrentElement()
								+ " should be configured in the format "
								+ "\"[[language-context];[language-code];[weight];]keyword\", where keyword can optionally be followed by [return value] (including brackets).");
					}

					// The first '[' and the first ']' mark the return value. "yes [1]" gives
					// utterance "yes" and value "1"; without brackets the keyword serves as both.
					int startIndex = keywordPart.indexOf('[');
					int endIndex = keywordPart.indexOf(']');
					if (startIndex >= 0 && endIndex >= 0)
					{
						asrValue[i] =
							keywordPart.substring(startIndex + 1, endIndex).trim();
						asrInline[i] = keywordPart.substring(0, startIndex).trim();
					}
					else
					{
						asrValue[i] = keywordPart;
						asrInline[i] = keywordPart;
					}

					// The weight is only checked to be a float and is kept as text; text that is
					// not a number throws ElementException.
					if (weightPart != null)
					{
						try
						{
							Float.parseFloat(weightPart);
							asrWeight[i] = weightPart;
						}
						catch (NumberFormatException nfe)
						{
							// weight has to be a float
							throw new ElementException( "\"Grammar Weight\" for a \"Voice Keyword\" "
									+ "setting should be a float value for "
									+ voiceData.getCurrentElement()
									+ " voice element.");
						}
					}
					asrLang1[i] = lang1Part;
					asrLang2[i] = lang2Part;
				}
			}

			// pull out and store immediately values for dtmf grammars
			String[] dtmfTemp = config.getSettingValues("dtmf_keypress", voiceData);
			String[] dtmfInline = null;
			String[] dtmfValue = null;
			String[] dtmfLang1 = null;
			String[] dtmfLang2 = null;
			if (dtmfTemp != null)
			{
				int arrayLen = dtmfTemp.length;
				dtmfInline = new String[arrayLen];
				dtmfValue = new String[arrayLen];
				dtmfLang1 = new String[arrayLen];
				dtmfLang2 = new String[arrayLen];

				for (int i = 0; i < arrayLen; i++)
				{
					String entry = dtmfTemp[i].trim();

					String[] parts = entry.split(";");
					String lang1Part = null;
					String lang2Part = null;
					String keypressPart = null;

					if (parts.length == 1)
					{
						keypressPart = trim(parts[0]);
					}
					else if (parts.length == 3)
					{
						keypressPart = trim(parts[2]);
						lang2Part = trim(parts[1]);
						lang1Part = trim(parts[0]);
					}
					else
					{
						throw new ElementException(
							"The \"DTMF Keypress\" setting for "
								+ voiceData.getCurrentElement()
								+ " should be configured in the format "
								+ "\"[[language-context];[language-code];]keypress\", where keypress can optionally be followed by [return value] (including brackets).");
					}

					int startIndex = keypressPart.indexOf('[');
					int endIndex = keypressPart.indexOf(']');
					if (startIndex >= 0 && endIndex >= 0)
					{
						dtmfValue[i] = keypressPart.substring(startIndex + 1, endIndex).trim();
						dtmfInline[i] = keypressPart.substring(0, startIndex).trim();
					}
					else
					{
						dtmfValue[i] = keypressPart;
						dtmfInline[i] = keypressPart;
					}

					dtmfLang1[i] = lang1Part;
					dtmfLang2[i] = lang2Part;
				}
			}

			// inline grammars whose language context matches the document
			VGrammar gram = VGrammar.getNew(pref);

			if (voiceData.getDocumentLanguage() != null)
			{
				gram.setLanguage(voiceData.getDocumentLanguage());
			}

			boolean hasInlineGrammar = false;
			boolean hasExternalGrammar = false;
			String slot = config.getSettingValue("slot_name", voiceData);
			// Each inline entry is assigned to the slot name when one is set, otherwise to the
			// field's complete name.
			String arrayParam = completeFieldName;
			if (slot != null)
			{
				arrayParam = slot;
			}
			boolean setWeightArray = false;
			// populate the parts of the grammars that match the language defined in vxml
			if (asrInline != null)
			{
				// determine size of array
				int count = 0;
				// First pass counts the entries that hasSameLanguage accepts for this document, so
				// the filtered arrays can be sized exactly; the second pass copies those entries
				// in order.
				for (int k = 0; k < asrInline.length; k++)
				{
					if (hasSameLanguage(vxml, asrLang1[k]))
					{
						count++;
					}
				}
				String[] theAsrInline = new String[count];
				String[] theAsrValue = new String[count];
				String[] theAsrWeight = new String[count];
				String[] theAsrLang2 = new String[count];

				int index = 0;
				for (int k = 0; k < asrInline.length; k++)
				{
					if (hasSameLanguage(vxml, asrLang1[k]))
					{
						theAsrInline[index] = asrInline[k];
						theAsrValue[index] = asrValue[k];
						theAsrWeight[index] = asrWeight[k];
						if (asrWeight[k] != null)
						{
							// If any kept entry has a weight, the weighted overload is used, and
							// entries without a weight pass null in that position.
							setWeightArray = true;
						}

						theAsrLang2[index] = asrLang2[k];
						index++;
					}
				}

				// When no entry matches the language, nothing is added and hasInlineGrammar stays
				// false.
				if (theAsrInline.length > 0)
				{
					if (setWeightArray)
					{
						gram.setSpeechInline(
							theAsrInline,
							createFieldArray(arrayParam, theAsrInline.length),
							theAsrValue,
							theAsrWeight,
							theAsrLang2);
					}
					else
					{
						gram.setSpeechInline(
							theAsrInline,
							createFieldArray( arrayParam, theAsrInline.length),
							theAsrValue,
							theAsrLang2);
					}

					hasInlineGrammar = true;
				}
			}
			if (dtmfInline != null)
			{
				// determine size of array
				int count = 0;
				for (int k = 0; k < dtmfInline.length; k++)
				{
					if (hasSameLanguage(vxml, dtmfLang1[k]))
					{
						count++;
					}
				}

				String[] theDtmfInline = new String[count];
				String[] theDtmfValue = new String[count];
				String[] theDtmfLang2 = new String[count];

				int index = 0;
				for (int k = 0; k < dtmfInline.length; k++)
				{
					if (hasSameLanguage(vxml, dtmfLang1[k]))
					{
						theDtmfInline[index] = dtmfInline[k];
						theDtmfValue[index] = dtmfValue[k];
						theDtmfLang2[index] = dtmfLang2[k];
						index++;
					}
				}

				if (theDtmfInline.length > 0)
				{
					gram.setDtmfInline(
						theDtmfInline,
						createFieldArray( arrayParam, theDtmfInline.length),
						theDtmfValue,
						theDtmfLang2);

					hasInlineGrammar = true;
				}
			}

			// add the external grammars whose language context matches the document
			if (asr != null)
			{
				for (int i = 0; i < asr.length; i++)
				{
					VGrammar gram2 = VGrammar.getNew(pref);

					if (voiceData.getDocumentLanguage() != null)
					{
						gram2.setLanguage(voiceData.getDocumentLanguage());
					}

					String externalVoiceGrammar = asr[i].trim();

					String[] parts = externalVoiceGrammar.split(";");
					String lang1Part = null;
					String lang2Part = null;
					String weightPart = null;
					String typePart = null;
					String urlPart = null;
					if (parts.length == 1)
					{
						urlPart = trim(parts[0]);
					}
					else if (parts.length == 3)
					{
						urlPart = trim(parts[2]);
						typePart = trim(parts[1]);
						weightPart = trim(parts[0]);
					}
					else if (parts.length == 5)
					{
						urlPart = trim(parts[4]);
						typePart = trim(parts[3]);
						weightPart = trim(parts[2]);
						lang2Part = trim(parts[1]);
						lang1Part = trim(parts[0]);
					}
					else
					{
						// the setting has to be in one of the defined forms
						throw new ElementException(
							"The \"Voice Grammar\" setting for "
								+ voiceData.getCurrentElement()
								+ " should be configured in the format "
								+ "\"[[language-context];[language-code];[weight];[type];]URL\".");
					}

					if (urlPart == null)
					{
						// the URL part is missing
						throw new ElementException( "The URL for a \"Voice Grammar\" setting for the element "
								+ voiceData.getCurrentElement()
								+ " is missing.");
					}
					gram2.setSpeechSource(urlPart);

					if (typePart != null)
					{
						gram2.setMediaType(typePart);
					}

					if (weightPart != null)
					{
						try
						{
							// Unlike inline weights, this weight is parsed and set as a float.
							float floatWeight = Float.parseFloat(weightPart);
							gram2.setWeight(floatWeight);
						}
						catch (NumberFormatException nfe)
						{
							// weight has to be a float
							throw new ElementException( "\"Grammar Weight\" for a  \"Voice Grammar\" setting "
									+ "should be a float value for "
									+ voiceData.getCurrentElement()
									+ " voice element.");
						}
					}

					// The language-code part is applied after the document language, so a
					// configured code takes its place.
					gram2.setLanguage(lang2Part);

					// A grammar whose context does not match is built and then dropped, but format
					// errors in it still throw.
					if (hasSameLanguage(vxml, lang1Part))
					{
						field.setGrammar(gram2);
						hasExternalGrammar = true;
					}
				}
			}
			if (dtmf != null)
			{
				for (int j = 0; j < dtmf.length; j++)
				{
					VGrammar gram3 = VGrammar.getNew(pref);

					if (voiceData.getDocumentLanguage() != null)
					{
						gram3.setLanguage(voiceData.getDocumentLanguage());
					}

					// The browser's default media type is set before parsing, so an explicit type
					// part overrides it.
					MiscVoiceElementUtil.setDefaultMimeTypeForExternalDtmfGrammars(
						pref.getBrowserType(), gram3);

					String externalDtmfGrammar = dtmf[j].trim();

					String[] parts = externalDtmfGrammar.split(";");
					String lang1Part = null;
					String lang2Part = null;
					String typePart = null;
					String urlPart = null;
					// DTMF grammars have no weight, so the accepted part counts are one, two and
					// four.
					if (parts.length == 1)
					{
						urlPart = trim(parts[0]);
					}
					else if (parts.length == 2)
					{
						urlPart = trim(parts[1]);
						typePart = trim(parts[0]);
					}
					else if (parts.length == 4)
					{
						urlPart = trim(parts[3]);
						typePart = trim(parts[2]);
						lang2Part = trim(parts[1]);
						lang1Part = trim(parts[0]);
					}
					else
					{
						// the setting has to be in one of the defined forms
						throw new ElementException(
							"The \"DTMF Grammar\" setting for "
								+ voiceData.getCurrentElement()
								+ " should be configured in the format "
								+ "\"[[language-context];[language-code];[type];]URL\".");
					}

					if (urlPart == null)
					{
						// the URL part is missing
						throw new ElementException( "The URL for a \"DTMF Grammar\" setting for the element "
								+ voiceData.getCurrentElement()
								+ " is missing.");
					}

					gram3.setDtmfSource(urlPart);
					if (typePart != null)
					{
						gram3.setMediaType(typePart);
					}

					gram3.setLanguage(lang2Part);

					if (hasSameLanguage(vxml, lang1Part))
					{
						field.setGrammar(gram3);
						hasExternalGrammar = true;
					}
				}
			}

			// Counts only grammars kept for this document's language; with none, the element
			// cannot collect input and throws.
			if (!hasInlineGrammar && !hasExternalGrammar)
			{
				throw new ElementException( "At least one grammar setting should be configured for "
						+ voiceData.getCurrentElement()
						+ " voice element per language.");
			}

			// The field slot is set only when slot_name is configured.
			if (slot != null)
			{
				field.setSlot(slot);
			}

			// The inline grammar is attached after the external ones, once its slot has been set
			// by the browser-specific helper.
			if (hasInlineGrammar)
			{
				// set the grammar slot as the browser requires it
				MiscVoiceElementUtil.setFoundationFormBuiltInFieldSlot(pref.getBrowserType(), gram, arrayParam);
				field.setGrammar(gram);
			}

			// The initial audio group is required. It is checked only after all grammars are
			// processed, and its absence throws at the end of the method.
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
			if (initialPrompt != null)
			{
				// set the initial prompt
				field.setPromptCount(1, initialPrompt.constructAudio(voiceData));
							
				if (!"dtmf".equalsIgnoreCase(inputmode))
				{
					// Voice-capable modes use the nomatch handler variant that includes the
					// utterance; DTMF-only mode uses the variant without it.
					NoMatchPromptWithCounters nomatch =
						new NoMatchPromptWithCounters(
								voiceData,
								"nomatch_audio_group",
								"max_nomatch_count",
                                getSubmitURL(),
	    						3);
						// set up subsequent nomatch prompts
    					field.add(nomatch.getEvent());
				}
				else
				{
					NoMatchPromptWithCountersWithoutUtterance nomatch =
							new NoMatchPromptWithCountersWithoutUtterance(
									voiceData,
									"nomatch_audio_group",
									"max_nomatch_count",
                                	getSubmitURL(),
    								3);
    						// set up subsequent nomatch prompts
    				field.add(nomatch.getEvent());
				}

					// The noinput handler is always attached, with max_noinput_count as its limit
					// setting.
					NoInputPromptWithCounters noinput =
						new NoInputPromptWithCounters(
							voiceData,
							"noinput_audio_group",
							"max_noinput_count",
                            getSubmitURL(),
							3);
			  		field.add(noinput.getEvent());

					// The help handler is added only when help prompts are configured.
					List helpPromptList = config.getAudioGroupList("help_audio_group");
					if (helpPromptList.size() > 0)
					{
						HelpPrompt help = new HelpPrompt(voiceData, "help_audio_group");
						field.add(help.getEvent());
					}

				// Runs when the field is filled. It declares completeNBestStr, records the
				// interaction and runs the browser-specific script, then assigns confidence and
				// the recording URI and submits them back to this element.
				VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);

                // these browsers also submit the multiple slot string
                if (browserName.equals("osb_osr_01") ||
                    browserName.equals("nortel_osr_01")) {
					// These two browsers also need multipleSlotStr declared, because it is
					// submitted for them.
					finalAction.add(VAction.getNew(pref, VAction.VAR, "multipleSlotStr", "", true));
				}

				finalAction.add(
						VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance",
                                completeFieldName + "$.inputmode",
                                completeFieldName,
                                completeFieldName + "$.confidence",
                                pref,
                                secureLogging));

				finalAction.add(
					VAction.getNew(
							pref,
							VAction.SCRIPT,
							MiscVoiceElementUtil.getFormScript(pref.getBrowserType())));

                // primary confidence score assignment
				finalAction.add(VAction.getNew(pref, VAction.VAR, "confidence",
				                                        completeFieldName + "$.confidence",
				                                        false));

				// The recording shadow variable goes into the document variable declared earlier,
				// which becomes the filename element data on the next request.
				finalAction.add(VAction.ASSIGN,"utterance_filename",completeFieldName + "$.recording",false);
                
				// For these two browsers the namelist includes multipleSlotStr but not
				// utterance_filename.
				if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
					finalAction.add(getSubmitURL(), "lanrenor_vxmlLog completeNBestStr multipleSlotStr confidence noinput_count nomatch_count");
				} else {
					finalAction.add(getSubmitURL(), "lanrenor_vxmlLog completeNBestStr confidence noinput_count nomatch_count utterance_filename");
				}

				field.add(finalAction);
				
				// Create log block so that we can have initial audio group logging
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));

				form.add(field);

				vxml.add(form);

				// Saves the emptied created-name list and the field's complete name. The next
				// request reads the caller's value under that name.
				voiceData.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
				voiceData.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
			}
			else
			{
				throw new ElementException( "The initial_audio_group is required for "
						+ voiceData.getCurrentElement()
						+ ".");
			}

			// null means no exit: the rendered form waits for the caller.
			return null;

		}
		// Else, set element data
		else
		{
			// Submit pass: new names are added to the names carried over from this visit, such as
			// the counters.
			StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);

			// With secure logging, the real value, result and filename are flagged not to log, and
			// masked copies are stored alongside the value and result.
			voiceData.setElementData("filename", utterance_filename, 0, !secureLogging);
			voiceData.setElementData("value", foundationField, 0, !secureLogging);
			if (secureLogging)
			{
				voiceData.setElementData("value_secureLogging", "*****", 0, true);
			}
			voiceData.setElementData("result", foundationField, 0, !secureLogging);
			if (secureLogging)
			{
				voiceData.setElementData("result_secureLogging", "*****", 0, true);
			}

			// Confidence is stored under two names, both always loggable.
			voiceData.setElementData("confidence", confidence, 2, true);
			voiceData.setElementData("value" + "_confidence", confidence, 2, true);
			// Every name set here is recorded so that a later build pass clears it.
			elementDataCreatedStrBuff.append("value,result,confidence,value_confidence,");
			if (secureLogging)
			{
				elementDataCreatedStrBuff.append("value").append("_secureLogging");
				elementDataCreatedStrBuff.append(",result").append("_secureLogging");
				elementDataCreatedStrBuff.append(",");
			}

			// Set the n-best element data
			if (completeNBestStr != null)
			{
				String[] slots = config.getSettingValues("slot_element_data", voiceData);
				boolean isMultipleSlots = false;
				ArrayList slotArrayList = null;
				// Hypotheses are separated by '|' characters, and each holds confidence,
				// utterance, inputmode and interpretation separated by '^'. StringTokenizer treats
				// its delimiter string as a set of characters, so runs of them act as one
				// separator.
				StringTokenizer st = new StringTokenizer(completeNBestStr, "|||");
				// A 1-based hypothesis number that becomes the suffix of each element data name.
				int i = 1;
				while (st.hasMoreElements()) {
					// The configured slot list is rebuilt for each hypothesis, so every hypothesis
					// can match each slot once.
					slotArrayList = new ArrayList();
				    int alSize = 0;
                    // configured slot names still to be matched
            		if (slots != null) {
            			isMultipleSlots = true;
        				for (int k = 0; k < slots.length; k++) {
        	    			slotArrayList.add(slots[k]);
        	    		}
            			alSize = slotArrayList.size();
            		}

				    String tokens = st.nextToken();
					StringTokenizer subST = new StringTokenizer(tokens, "^^^");
					// Example: "0.9^^^yes^^^voice^^^yes" sets nbestConfidence1 "0.9",
					// nbestUtterance1 "yes", nbestInputmode1 "voice" and nbestInterpretation1
					// "yes".
					voiceData.setElementData("nbestConfidence" + i, subST.nextToken(), 0, true);
					voiceData.setElementData("nbestUtterance" + i, subST.nextToken(), 0, !secureLogging);
					if (secureLogging) {
						voiceData.setElementData("nbestUtterance" + i + "_secureLogging", "*****", 0, true);
					}
                    voiceData.setElementData("nbestInputmode" + i, subST.nextToken(), 0, true);
                    String interpretation = subST.nextToken();
					voiceData.setElementData("nbestInterpretation" + i, interpretation, 0, !secureLogging);
					if (secureLogging) {
						voiceData.setElementData("nbestInterpretation" + i + "_secureLogging", "*****", 0, true);
					}
					elementDataCreatedStrBuff.append("nbestConfidence").append(i);
					elementDataCreatedStrBuff.append(",nbestUtterance").append(i);
					elementDataCreatedStrBuff.append(",nbestInputmode").append(i);
					elementDataCreatedStrBuff.append(",nbestInterpretation").append(i);
					elementDataCreatedStrBuff.append(",");
					if (secureLogging) {
						elementDataCreatedStrBuff.append("nbestUtterance").append(i).append("_secureLogging");
						elementDataCreatedStrBuff.append(",nbestInterpretation").append(i).append("_secureLogging");
						elementDataCreatedStrBuff.append(",");
					}

                    // multislot token
                    StringTokenizer slotTK = new StringTokenizer(interpretation, "+");
                    // flag to see if have a plus sign in our interpretation
                    // (indicates multiple slots in interpretation)
                    int indexOfPlus = interpretation.indexOf("+");

                    // only for slots configured and a multiple slot interpretation
                    if (isMultipleSlots && indexOfPlus > -1) {
                        // tokenize whenever we can see a plus sign in interpretation string
                        while (slotTK.hasMoreElements()) {
                            alSize = slotArrayList.size();
                    		String slotStr = slotTK.nextToken();
                    		int indexOfColon = slotStr.indexOf(":");
                    		String slotName = slotStr.substring(0, indexOfColon);
                    		String slotValue = slotStr.substring(indexOfColon+1);

                    		// check for matching slot name
            	    		for (int y=0; y < alSize; y++) {
            	    			if (slotName.equals(slotArrayList.get(y))) {
            	    			    voiceData.setElementData(slotName + i, slotValue, 0, !secureLogging);
            		    		    elementDataCreatedStrBuff.append(slotName).append(i).append(",");
            		    		    if (secureLogging) {
            		    		        voiceData.setElementData(slotName + i + "_secureLogging", "*****", 0, true);
            		    		        elementDataCreatedStrBuff.append(slotName).append(i).append("_secureLogging").append(",");
            		    		    }
            					    // remove slot from our array so we don't waste loop iterations
            						slotArrayList.remove(y);
            						break;
            			    	}
            				}
            			}
					}
					i++;
				}
				
				// i ends one past the last hypothesis: two hypotheses leave i at 3, so nbestLength
				// is "2".
				voiceData.setElementData("nbestLength", Integer.toString(i-1), 1, true);
				elementDataCreatedStrBuff.append("nbestLength,");
			}
			elementDataCreated = elementDataCreatedStrBuff.toString();
			voiceData.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);

			// The done prompt is optional. When configured, it plays in its own form, whose block
			// logs the audio group and submits back to this element.
			VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
			if (donePrompt != null)
			{
				VForm form = VForm.getNew(pref, "start");
				if (form.getUniqueFormNameFormat() != null)
				{
					form.setName(DONE_FORM_NAME);
				}
				VBlock block = VBlock.getNew(pref);

				block.add(donePrompt.constructAudio(voiceData));

				VAction action =
					VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref);
				action.add(getSubmitURL(), "lanrenor_vxmlLog");
				block.add(action);

				form.add(block);

				vxml.add(form);
			}

			// Matches the DONE exit state.
			return new String("done");
		}
	}

	/**
	 * Returns length copies of one name, for example ("city", 3) gives {"city","city","city"}; a
	 * length of 0 gives an empty array.
	 */
	private String[] createFieldArray(String arrayParam, int length)
	{
		String[] result = new String[length];
		for (int i = 0; i < length; i++)
		{
			result[i] = arrayParam;
		}

		return result;
	}

	/**
	 * Sets the named element data to null so it is no longer logged.
	 *
	 * @param ved VoiceElementData
	 * @param elementDataNames comma separated names of the element data to be removed
	 */
	protected void removePriorElementData(VoiceElementData ved, String elementDataNames)
	{
		// Names are split on commas, and the trailing comma in the stored list produces no empty
		// token.
		StringTokenizer token = new StringTokenizer(elementDataNames, ",");

		try
		{
			// Each named entry is set to null. An ElementException ends the loop and leaves the
			// remaining names as they were.
			while (token.hasMoreTokens())
			{
				String name = token.nextToken();
	
				if (name != null)
				{
					ved.setElementData(name, null);
				}
			}
		}
		catch (ElementException e)
		{
			// ignored
		}
	}
}
