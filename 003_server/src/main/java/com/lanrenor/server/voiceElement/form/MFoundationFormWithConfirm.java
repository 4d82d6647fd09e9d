/*
 * Builds a VoiceXML element that captures caller input by DTMF or speech, asks the caller to
 * confirm it, and then leaves through one of four exit states. The descriptive methods publish the
 * element's settings, audio groups, exit states and element data. addXmlBody runs once per request
 * as a state machine keyed by the scratch value "state": no state renders the capture form, "form"
 * stores the submitted result and renders the confirm form, and any other value reads the yes/no
 * answer. Field names, the input mode code and the disconfirmation count carry between requests in
 * scratch data. Every element data name set during a visit is recorded in a comma-separated list,
 * so promptForForm can clear those entries when the capture form is rebuilt.
 */
package com.lanrenor.server.voiceElement.form;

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
import com.lanrenor.server.voiceElement.util.NoInputPromptWithCounters;
import com.lanrenor.server.voiceElement.util.NoMatchPromptWithCounters;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Form voice element that collects input from the caller and then asks
 * the caller to confirm it.
 */

public class MFoundationFormWithConfirm extends VoiceElementBase implements LanrenorElement
{

	/**
	 * Form names applied only when VForm reports a unique form name format. The capture form uses
	 * FORM_NAME and the confirm form uses CONFIRM_FORM_NAME.
	 */
	protected static final String FORM_NAME = "formWCMainForm";
	protected static final String CONFIRM_FORM_NAME = "formWCConfirmForm";

	// nonobfuscated form field name
	private static final String DEFAULT_MAIN_FIELD_NAME = "foundation_fld";
	/**
	 * Scratch-data key for the complete capture field name. promptForForm writes it and the "form"
	 * state reads it back to find the request parameter that holds the caller's input.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Default confidence threshold handed to addConfidenceProperty for the capture form, together
	 * with the configured form_confidence_level value.
	 */
	private static final String DEFAULT_FORM_CONFIDENCE = "0.4";

	// nonobfuscated confirm form field name
	private static final String CONFIRM_FIELD_NAME = "form_confirm_fld";
	/**
	 * Scratch-data key for the complete confirm field name. promptForConfirm writes it and
	 * addXmlBody reads it to pick the yes/no answer out of the request.
	 */
	private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
	/**
	 * Default confidence threshold handed to addConfidenceProperty for the confirm form.
	 */
	private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";
	/**
	 * Serves both as the default of the noinput_timeout setting and as the property value when
	 * that setting resolves to null.
	 */
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";

	// Comma-separated list of the element data created during a visit, cleared when the form is entered again.
	private static final String ELEMENT_DATA_CREATED = "element_data_created";

	public String getElementName()
	{
	    return "Form_With_Confirm";
	}

	public String getDescription()
	{
	    return "The Form_With_Confirm voice element collects input from the user"
		+ NEW_LINE
		+ "as defined by DTMF (touchtone) or speech recognition grammars"
		+ NEW_LINE
		+ "and presents a confirmation menu to re-enter the input if so desired. ";
	}

	public String getDisplayFolderName()
	{
	    return "Form";
	}

	/**
	 * Returns 21 settings. Later code sets defaults and dependencies by array index, so a new
	 * setting must enlarge the array and leave the existing indexes in place. The count settings
	 * are described as 0 meaning unlimited, and addXmlBody treats max_disconfirmed_count that way.
	 */
	public Setting[] getSettings() throws ElementException
	{
	    //need to updated the size of settingArray if a new setting is added
	    Setting[] settingArray = new Setting[21];

	    // settings common to multiple elements
	    settingArray[0] = new Setting(Setting.INPUTMODE);
	    settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);

	    //Form String Values
	    settingArray[2] = new Setting("form_max_noinput_count",
		    "Form Max NoInput Count", "The maximum number of noinput events allowed during input capture."
			+ NEW_LINE + "Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true, Integer.valueOf(0), null);

	    settingArray[3] = new Setting("form_max_nomatch_count",
		    "Form Max NoMatch Count", "The maximum number of nomatch events allowed during input capture."
			+ NEW_LINE + "Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", true, true, true, Integer.valueOf(0), null);

	    // confirm String values
	    settingArray[4] = new Setting("confirm_max_noinput_count",
		    "Confirm Max NoInput Count", "The maximum number of noinput events allowed during confirmation."
			+ NEW_LINE + "Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true, Integer.valueOf(0), null);

	    settingArray[5] = new Setting("confirm_max_nomatch_count",
		    "Confirm Max NoMatch Count", "The maximum number of nomatch events allowed during confirmation."
			+ NEW_LINE + "Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ", true, true, true, Integer.valueOf(0), null);

	    settingArray[6] = new Setting("max_disconfirmed_count",
		    "Max Disconfirmed Count", "The maximum number of times a captured input can be disconfirmed." + NEW_LINE + "Possible values: int >= 0. 0 = infinite disconfirmations. Default = 3.", true, true, true, Integer.valueOf(0), null);

	    // FLOAT VALUES
	    settingArray[7] = new Setting("form_confidence_level",
		    "Form Confidence Level", "The confidence level threshold to use during input capture."
			+ NEW_LINE + "Possible values: decimal (0.0 - 1.0). Default = 0.40.", true, true, true, Float.valueOf(0.0f), Float.valueOf(1.0f));

	    settingArray[8] = new Setting("confirm_confidence_level",
		    "Confirm Confidence Level", "The confidence level threshold to use during confirmation."
			+ NEW_LINE + "Possible values: decimal (0.0 - 1.0). Default = 0.50.", true, true, true, Float.valueOf(0.0f), Float.valueOf(1.0f));

	    //grammar values
	    settingArray[9] = new Setting("voice_grammar",
		    "Voice Grammar", "External voice grammar. Syntax: [[language-context];[language-code];[weight];[type];]URL", false, false, true,
		    Setting.STRING);

	    settingArray[10] = new Setting("dtmf_grammar",
		    "DTMF Grammar", "External DTMF grammar. Syntax: [[language-context];[language-code];[type];]URL", false, false, true,
		    Setting.STRING);

	    settingArray[11] = new Setting("voice_keyword",
		    "Voice Keyword", "Inline voice grammar. Syntax: [[language-context];[language-code];[weight];]keyword,"
			+ NEW_LINE + "where keyword can optionally be followed by [return value] (including brackets).", false, false, true,
		    Setting.STRING);

	    settingArray[12] = new Setting("dtmf_keypress",
		    "DTMF Keypress", "Inline DTMF grammar. Syntax: [[language-context];[language-code];]keypress,"
			+ NEW_LINE + "where keypress can optionally be followed by [return value] (including brackets).", false, false, true,
		    Setting.STRING);

	    settingArray[13] = new Setting("help_voice_keyword",
		    "Help Voice Keyword", "Defines a custom inline voice grammar to activate a \"help\" hotlink within the current Form element."
			+ NEW_LINE + "Each configuration of this setting adds an option for the link grammar to be matched."
			+ NEW_LINE + "The valid format is a string specifying just the utterance. For example - news report", false, false, true,
		    Setting.STRING);

	    settingArray[14] = new Setting("help_dtmf_keypress",
		    "Help DTMF Keypress", "Specifies a custom inline DTMF grammar to activate a \"help\" hotlink within the current Form element."
			+ NEW_LINE + "Each configuration of this setting adds an option for the link grammar to be matched."
			+ NEW_LINE + "The valid format is a character (0-9, #, *) representing just the keypress. For example - #", false, false, true,
		    Setting.STRING);

	    //modal boolean value
	    settingArray[15] = new Setting("modal",
		    "Disable Hotlinks", "Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.",
		    true, true, true, Setting.BOOLEAN);

	    settingArray[16] = new Setting("field_name",
		    "Field Name", "The value to assign to the VXML field-level name attribute. Default = foundation_fld.",
		    true, true, true, Setting.STRING);

	    settingArray[17] = new Setting("slot_name",
		    "Field Slot", "The name to assign to the vxml field-level slot attribute."
			+ NEW_LINE + "If left unspecified(i.e the default value) the field will not have a slot attribute.", false, true, true,
		    Setting.STRING);

	    settingArray[18] = new Setting("slot_element_data",
		    "Slot Element Data", "The slot name in the Form grammars for which element data should be created."
			+ NEW_LINE + "This is a repeatable setting so multiple slot names can be specified."
			+ NEW_LINE + "For each slot configured, element data using the same "
			+ NEW_LINE + "configuration value will be created to store the value returned by that slot.", false, false, true,
		    Setting.STRING);

	    settingArray[19] = new Setting("maxnbest",
		    "Maxnbest", "The maximum number of speech recognition results that can be generated per voice input."
			+ NEW_LINE + "Possible values: int >= 1. Default = 1.", true, true, true, Integer.valueOf(1), null);

	    // secure logging
	    settingArray[20] = new Setting("secure_logging",
		    "Secure Logging", "Whether or not to enable logging of potentially sensitive data of the Form_With_Confirm element."
			+ NEW_LINE + "If set to true, the element's potentially sensitive data will not log. Default = false.",
		    true, true, true, Setting.BOOLEAN);

	    // Defaults are assigned by index after construction. For example, index 6
	    // (max_disconfirmed_count) gets "3", which matches the fallback addXmlBody uses when the
	    // setting has no value.
	    settingArray[0].setDefaultValue("both");
	    settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
	    settingArray[2].setDefaultValue("3");
	    settingArray[3].setDefaultValue("3");
	    settingArray[4].setDefaultValue("3");
	    settingArray[5].setDefaultValue("3");
	    settingArray[6].setDefaultValue("3");
	    settingArray[7].setDefaultValue("0.40");
	    settingArray[8].setDefaultValue("0.50");
	    settingArray[15].setDefaultValue("false");
	    settingArray[16].setDefaultValue(DEFAULT_MAIN_FIELD_NAME);
	    settingArray[19].setDefaultValue("1");
	    settingArray[20].setDefaultValue("false");

	    // dependencies for any configuration option that will occur for voice or both
	    Dependency d1 = new Dependency(settingArray[0].getRealName(),
		    "both", Dependency.EQUAL);

	    Dependency d2 = new Dependency(settingArray[0].getRealName(),
		    "voice", Dependency.EQUAL);

	    Dependency[] depArray1 = {d1, d2};

	    settingArray[7].setDependencies(depArray1);
	    settingArray[8].setDependencies(depArray1);
	    settingArray[9].setDependencies(depArray1);
	    settingArray[11].setDependencies(depArray1);
	    settingArray[13].setDependencies(depArray1);
	    settingArray[19].setDependencies(depArray1);    // MAXNBEST
	    // d3 pairs with d1, so the DTMF grammar, DTMF keypress and help keypress settings apply
	    // when inputmode is "dtmf" or "both".
	    Dependency d3 = new Dependency(settingArray[0].getRealName(),
		    "dtmf", Dependency.EQUAL);

	    // dependencies for any configuration option that will occur for dtmf or both
	    Dependency[] depArray2 = {d1, d3};

	    settingArray[10].setDependencies(depArray2);
	    settingArray[12].setDependencies(depArray2);
	    settingArray[14].setDependencies(depArray2);

	    return settingArray;
	}

	/**
	 * The headings here must match the keys used in getAudioGroups, so that each group array is
	 * shown under its heading in this order.
	 */
	public String[] getAudioGroupDisplayOrder()
	{
	    String[] displayOrder = new String[3];

	    displayOrder[0] = "Form Data Capture";
	    displayOrder[1] = "Form Data Confirm";
	    displayOrder[2] = "End";

	    return displayOrder;
	}

	/**
	 * Maps each display heading to its audio groups. Only the two initial groups pass true for
	 * both flags. promptForForm and promptForConfirm throw an ElementException when their initial
	 * group is missing, while the help groups are wired in only when configured.
	 */
	public HashMap getAudioGroups() throws ElementException
	{
	    HashMap groups = new HashMap(3);

	    AudioGroup[] formCaptureArray = new AudioGroup[4];

	    formCaptureArray[0] = new AudioGroup("form_initial_audio_group",
		    "Form Initial", "This audio group will be played on entry into the voice element.",
		    true, true);

	    formCaptureArray[1] = new AudioGroup("form_nomatch_audio_group",
		    "Form NoMatch", "This audio group will be played when the caller enters an invalid value.",
		    false, false);

	    formCaptureArray[2] = new AudioGroup("form_noinput_audio_group",
		    "Form NoInput", "This audio group will be played when the caller does not respond to the prompt to enter a value.",
		    false, false);

	    formCaptureArray[3] = new AudioGroup("form_help_audio_group",
		    "Form Help", "This audio group will be played when the caller says 'help' after being prompted to enter a value.",
		    false, false);

	    groups.put("Form Data Capture", formCaptureArray);

	    AudioGroup[] formConfirmArray = new AudioGroup[5];

	    formConfirmArray[0] = new AudioGroup("confirm_initial_audio_group",
		    "Confirm Initial", "This audio group will be played after the caller enters a value, requesting the caller's confirmation of that value.",
		    true, true);

	    formConfirmArray[1] = new AudioGroup("confirm_nomatch_audio_group",
		    "Confirm NoMatch", "This audio group will be played when the caller enters an invalid confirmation.",
		    false, false);

	    formConfirmArray[2] = new AudioGroup("confirm_noinput_audio_group",
		    "Confirm NoInput", "This audio group will be played when the caller does not respond to the prompt to verify the number entered.",
		    false, false);

	    formConfirmArray[3] = new AudioGroup("confirm_help_audio_group",
		    "Confirm Help", "This audio group will be played when the caller says 'help' after being prompted to verify the number entered.",
		    false, false);

	    formConfirmArray[4] = new AudioGroup("disconfirmed_audio_group",
		    "Disconfirmed", "This audio group will be played when the caller disconfirms the value entered.",
		    false, false);

	    groups.put("Form Data Confirm", formConfirmArray);

	    AudioGroup[] endArray = new AudioGroup[1];

	    // The yes group is played from an if-group in the confirm form, and only when the confirm
	    // field equals "true".
	    endArray[0] = new AudioGroup("yes_audio_group",
		    "Yes", "This audio group will be played when the caller confirms the value entered.",
		    false, true);

	    groups.put("End", endArray);

	    return groups;
	}

	/**
	 * addXmlBody leaves the element by returning "done", "max_nomatch", "max_noinput" or
	 * "max_disconfirmed". It returns null after adding a form or the final disconfirm audio to the
	 * page.
	 */
	public ExitState[] getExitStates() throws ElementException
	{
	    ExitState[] exitStateArray = new ExitState[4];

	    exitStateArray[0] = new ExitState(ExitState.DONE);
	    exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
	    exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
	    exitStateArray[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

	    return exitStateArray;
	}

	/**
	 * Declares the element data shown for the element. addXmlBody also writes further entries,
	 * such as result, the numbered nbest entries and per-slot entries, and records each of their
	 * names in the ELEMENT_DATA_CREATED list.
	 */
	public ElementData[] getElementData() throws ElementException
	{
	    ElementData[] elementDataArray = new ElementData[4];
	    elementDataArray[0] = new ElementData("value",
		    "This element data contains the caller's input.");
	    elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
	    elementDataArray[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);
	    elementDataArray[3] = new ElementData("nbestLength",
		    "This stores the number of n-best hypotheses generated by the speech engine.");

	    return elementDataArray;
	}

	/**
	 * First copies any submitted counters into element data and checks the max-count flags, then
	 * dispatches on the scratch "state". A non-null return ends the element with that exit state.
	 * A null return means a capture form, a confirm form or the final disconfirm audio was added
	 * to vxml.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException
	{
	    VoiceElementConfig config = md.getVoiceElementConfig();// just use the voice element settings

	    VPreference pref = md.getPreference();
	    VProperty prop = vxml.getProperties();

	    String timeout = config.getSettingValue("noinput_timeout", md);

	    // use the default noinput timeout when none is configured
	    if (timeout == null) {
		prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
	    }
	    else {
		prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
	    }
	    // check if there are previous element data from the last play through via retry or uturn params
	    String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);
	    // The list continues from what an earlier request of this visit stored. New names are
	    // appended, each with a trailing comma, for example
	    // "value,value_confidence,collect_noinput_count,".
	    if (elementDataCreated == null) {
		elementDataCreated = "";
	    }
	    // Initialize the noinput and nomatch element data if specified in the
	    // request parameter from the previous play thru during form and confirm
	    String collect_noinput_count = (String) reqParameters.get("noinput_count");
	    String collect_nomatch_count = (String) reqParameters.get("nomatch_count");
	    String confirm_noinput_count = (String) reqParameters.get("confirm_noinput_count");
	    String confirm_nomatch_count = (String) reqParameters.get("confirm_nomatch_count");

	    // Each counter present in the request is stored and its name appended, so promptForForm
	    // can remove it the next time the capture form is built.
	    if (collect_noinput_count != null) {
		md.setElementData("collect_noinput_count", collect_noinput_count, 1, true);
		elementDataCreated = elementDataCreated + "collect_noinput_count,";
	    }
	    if (collect_nomatch_count != null) {
		md.setElementData("collect_nomatch_count", collect_nomatch_count, 1, true);
		elementDataCreated = elementDataCreated + "collect_nomatch_count,";
	    }
	    if (confirm_noinput_count != null) {
		md.setElementData("confirm_noinput_count", confirm_noinput_count, 1, true);
		elementDataCreated = elementDataCreated + "confirm_noinput_count,";
	    }
	    if (confirm_nomatch_count != null) {
		md.setElementData("confirm_nomatch_count", confirm_nomatch_count, 1, true);
		elementDataCreated = elementDataCreated + "confirm_nomatch_count,";
	    }

	    //check for exceeding max count on form and confirm dialogs
	    if (reqParameters.get("maxNoMatch") != null) {
		md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		return "max_nomatch";
	    }
	    if (reqParameters.get("maxNoInput") != null) {
		md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		return "max_noinput";
	    }
	    // On exceeding the maxdisconfirmed count return the exit state
	    if (reqParameters.get("maxDisconfirmed") != null) {
		return "max_disconfirmed";
	    }

	    // Input mode code: 1 for DTMF, 2 for voice, 3 for both. promptForForm chooses it and
	    // addXmlBody stores it in scratch data. 3 applies until the first capture form has been
	    // rendered.
	    int inputModeVar = 3;
	    String inputmodeStr = (String) md.getScratchData("inputmode");
	    if (inputmodeStr != null)
		inputModeVar = Integer.parseInt(inputmodeStr);

	    // disconfirm count and limit
	    boolean disconfirmLimitExists = false;
	    // A missing setting falls back to 3. A value of 0 or below leaves disconfirmLimitExists
	    // false, so the caller may disconfirm without limit.
	    int maxDisconfirm = 3;
	    String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
	    if (maxDisconfirmStr != null)
		maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
	    if (maxDisconfirm > 0)
		disconfirmLimitExists = true;

	    // Seeds the counter with "0" on the first request, so the parse below never receives null.
	    String disconfirmCountStr = (String) md.getScratchData("disconfirmCount");
	    if (disconfirmCountStr == null)
		md.setScratchData("disconfirmCount", "0");
	    int disconfirmCount = Integer.parseInt((String) md.getScratchData("disconfirmCount"));

	    // Passed to playMaxDisconfirmAud. It assigns maxDisconfirmed and submits it, so the
	    // following request carries that parameter and takes the early max_disconfirmed return
	    // above.
	    VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", pref);
	    disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
	    disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");

	    String state = (String) md.getScratchData("state");
	    // promptForConfirm saves this name on an earlier request. Before any confirm form has been
	    // built it is null, and confirmVal then stays null.
	    String submittedConfirmFieldName = (String) md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
	    String confirmVal = null;
	    if (submittedConfirmFieldName != null) {
		confirmVal = (String) reqParameters.get(submittedConfirmFieldName);
	    }
	    StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);

	    // secure logging
	    boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
	    // With secure_logging on, sensitive values are stored with the logging flag false. A
	    // companion "_secureLogging" entry holding "*****" is written and recorded in the list as
	    // well.
	    boolean turnOnLogging = true;
	    if (secureLogging) {
		turnOnLogging = false;
	    }

	    // First request of a visit. The list is saved before promptForForm runs; that method reads
	    // the list back, clears every listed element data and then stores the emptied list. The
	    // chosen input mode is kept for the confirm form.
	    if (state == null) {
		md.setScratchData("state", "form");
		md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		inputModeVar = promptForForm(vxml, md, null);
		md.setScratchData("inputmode", Integer.toString(inputModeVar));
		return null;
	    }
	    else if (state.equals("form")) {

		// The request parameter is looked up under the complete field name that promptForForm
		// saved, not under the field_name setting.
		String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		String formCaptureField = null;
		if (submittedMainFieldName != null) {
		    formCaptureField = (String) reqParameters.get(submittedMainFieldName);
		}
		String browserName = pref.getBrowserType();

		// For the two browser types named here, the value is taken from multipleSlotStr instead,
		// but only when the main field parameter is absent. promptForForm declares that variable
		// for the same browsers.
		if ((browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) && formCaptureField == null) {
		    formCaptureField = (String) reqParameters.get("multipleSlotStr");
		}

		String formConfidence = (String) reqParameters.get("form_confidence");

		// value and result receive the same capture, and value_confidence and result_confidence
		// the same confidence. Under secure logging the raw values are stored unlogged and masked
		// copies are added.
		md.setElementData("value", formCaptureField, 0, turnOnLogging);
		if (secureLogging) {
		    md.setElementData("value_secureLogging", "*****", 0, true);
		}
		md.setElementData("value_confidence", formConfidence, 2, true);
		md.setElementData("result", formCaptureField, 0, turnOnLogging);
		if (secureLogging) {
		    md.setElementData("result_secureLogging", "*****", 0, true);
		}
		md.setElementData("result_confidence", formConfidence, 2, true);

		// Every name ends with a comma, so later appends and the comma tokenizer in
		// removePriorElementData line up. With secure logging this adds
		// "value_secureLogging,result_secureLogging,".
		elementDataCreatedStrBuff.append("value,value_confidence,result,result_confidence,");
		if (secureLogging) {
		    elementDataCreatedStrBuff.append("value").append("_secureLogging");
		    elementDataCreatedStrBuff.append(",result").append("_secureLogging");
		    elementDataCreatedStrBuff.append(",");
		}

		// Without completeNBestStr in the request, no numbered n-best entries, slot entries or
		// nbestLength are written.
		String completeNBestStr = (String) reqParameters.get("completeNBestStr");
		if (completeNBestStr != null) {
		    String[] slots = config.getSettingValues("slot_element_data", md);
		    boolean isMultipleSlots = false;
		    ArrayList slotArrayList = null;
		    // StringTokenizer treats "|||" as a set of single-character delimiters, so any run of
		    // '|' separates hypotheses and empty tokens are skipped; "^^^" below likewise splits
		    // on '^'. For example, "0.9^^^twelve^^^voice^^^digits:12+zip:55|||0.4^^^..." yields
		    // hypotheses 1 and 2.
		    StringTokenizer st = new StringTokenizer(completeNBestStr, "|||");
		    int i = 1;
		    // Create the element data for each slot value and their respective utterance using the
		    // postfix value i to match the stored element data, based on the nbest list, i.e. a different
		    // value of i for each nbest hypothesis
		    while (st.hasMoreElements()) {
			// Rebuilt for every hypothesis because matched slot names are removed from it below.
			slotArrayList = new ArrayList();
			// This checks for the multiple value slots and fetches the individual slot values 
			// and creates the element data for the same with nbest accessibility.
			// For eg: slot_element_data1, utterance1 and slot_element_data2, utterance2.
			int alSize = 0;
			if (slots != null) {
			    isMultipleSlots = true;
			    for (int k = 0; k < slots.length; k++)
				slotArrayList.add(slots[k]);
			}

			// Each hypothesis needs four '^'-separated fields, in the order confidence, utterance,
			// input mode, interpretation. With fewer fields, nextToken throws
			// NoSuchElementException.
			String tokens = st.nextToken();
			StringTokenizer subST = new StringTokenizer(tokens, "^^^");
			md.setElementData("nbestConfidence" + i, subST.nextToken(), 0, true);
			md.setElementData("nbestUtterance" + i, subST.nextToken(), 0, turnOnLogging);
			if (secureLogging) {
			    md.setElementData("nbestUtterance" + i + "_secureLogging", "*****", 0, true);
			}
			md.setElementData("nbestInputmode" + i, subST.nextToken(), 0, true);
			String interpretation = subST.nextToken();
			md.setElementData("nbestInterpretation" + i, interpretation, 0, turnOnLogging);
			if (secureLogging) {
			    md.setElementData("nbestInterpretation" + i + "_secureLogging", "*****", 0, true);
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
			// Slots are read only when slot_element_data is configured and the interpretation
			// contains '+', so a single-slot interpretation such as "digits:12" creates no slot
			// entries. Each piece is split at its first ':' into a name and a value. A piece
			// without ':' makes substring throw.
			StringTokenizer slotTK = new StringTokenizer(interpretation, "+");
			int indexOfPlus = interpretation.indexOf("+");// If the semantic interpretation output has multiple slots in it, then the format of output will be "digits:9+postalCode:xxx"
			if (isMultipleSlots && indexOfPlus > -1) {
			    while (slotTK.hasMoreElements()) {
				alSize = slotArrayList.size();
				String slotStr = slotTK.nextToken();
				int indexOfColon = slotStr.indexOf(":");
				String slotName = slotStr.substring(0, indexOfColon);
				String slotValue = slotStr.substring(indexOfColon + 1);

				// A match writes, for example, digits1 = "12" for hypothesis 1 and removes the
				// name from the list. A slot repeated in one interpretation is therefore recorded
				// only for its first occurrence. The break is needed because the removal shifts
				// later indexes.
				for (int y = 0; y < alSize; y++) {
				    if (slotName.equals(slotArrayList.get(y))) {
					md.setElementData(slotName + i, slotValue, 0, turnOnLogging);
					elementDataCreatedStrBuff.append(slotName).append(i).append(",");
					if (secureLogging) {
					    md.setElementData(slotName + i + "_secureLogging", "*****", 0, true);
					    elementDataCreatedStrBuff.append(slotName).append(i).append("_secureLogging").append(",");
					}
					slotArrayList.remove(y);
					break;
				    }
				}
			    }
			}
			i++;
		    }	 // end of while loop
		    // i is incremented after the last hypothesis, so i - 1 is the count. Three hypotheses
		    // leave i at 4 and nbestLength at "3".
		    md.setElementData("nbestLength", Integer.toString(i - 1), 1, true);
		    elementDataCreatedStrBuff.append("nbestLength,");
		} // end if completeNbestStr != null
		// The full list is saved before the confirm form is built, so a later rebuild of the
		// capture form can clear everything stored here.
		elementDataCreated = elementDataCreatedStrBuff.toString();
		md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		md.setScratchData("state", "confirm");
		// inputModeVar comes from the scratch data written on the first request, so the confirm
		// field uses the same DTMF/voice mode as capture.
		promptForConfirm(vxml, md, inputModeVar);
		return null;
	    }
	    else {
		// confirmation result handling, the value may be null
		if ("true".equals(confirmVal)) {
		    md.setElementData("confirm_value", confirmVal, 3, true);
		    md.setElementData("confirm_confidence", (String) reqParameters.get("confirm_confidence"), 2, true);
		    elementDataCreatedStrBuff.append("confirm_value,confirm_confidence,");
		    elementDataCreated = elementDataCreatedStrBuff.toString();
		    md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		    return "done";
		}
		else {
		    md.setElementData("confirm_value", confirmVal, 3, true);
		    md.setElementData("confirm_confidence", (String) reqParameters.get("confirm_confidence"), 2, true);
		    elementDataCreatedStrBuff.append("confirm_value,confirm_confidence,");
		    elementDataCreated = elementDataCreatedStrBuff.toString();
		    md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);

		    // Example with the default limit of 3: the third disconfirmation raises the count from
		    // 2 to 3, which equals maxDisconfirm, so no new capture form is built. The count
		    // persists in scratch data across requests.
		    disconfirmCount = disconfirmCount + 1;
		    md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
		    // The audio is chosen from the new count and may be null.
		    VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);

		    // Without disconfirm audio the exit is immediate. Otherwise the audio is played with
		    // disconfirmAction, and the max_disconfirmed exit happens on the following request.
		    if (disconfirmLimitExists && disconfirmCount == maxDisconfirm) {
			if (disconfirmAud == null) {
			    return "max_disconfirmed";
			}
			else {
			    VoiceElementUtil.playMaxDisconfirmAud(vxml, md, inputModeVar, disconfirmAud, disconfirmAction);
			    return null;
			}
		    }
		    // Below the limit, state goes back to "form" and the capture form is rebuilt, with the
		    // disconfirm audio placed ahead of the initial prompt.
		    md.setScratchData("state", "form");
		    promptForForm(vxml, md, disconfirmAud);
		    return null;
		}
	    }
	}

	/**
	 * Builds the capture form. It clears element data from a previous pass, picks the input mode
	 * and field, parses and language-filters inline and external grammars, wires prompts, event
	 * handlers and the submit, then records the complete field name. Returns the mode code 1, 2 or
	 * 3. Throws ElementException for a malformed grammar setting, when no grammar survives
	 * language filtering, or when the initial audio group is missing.
	 */
	private int promptForForm(VMain vxml, VoiceElementData md, VAudio disconfirmAud) throws VException, ElementException
	{
	    VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);

	    // To check for element data created during last visit of the element via a retry action
	    String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);
	    // A non-empty list means entries from an earlier pass, such as before a disconfirmation,
	    // are still set. They are removed so stale values, for example nbestUtterance3, cannot
	    // outlive a shorter new n-best list.
	    if ((elementDataCreated != null) && (!elementDataCreated.equals(""))) {
		removePriorElementData(md, elementDataCreated);
		elementDataCreated = "";
	    }
	    VPreference pref = md.getPreference();
	    VoiceElementConfig config = md.getVoiceElementConfig();
	    int inputModeVar = 3;
	    int defaultMaxNomatch = 3;
	    int defaultMaxNoinput = 3;

	    md.setScratchData("state", "form");
	    VProperty prop = vxml.getProperties();
	    MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);

	    // The form is named FORM_NAME only when a unique name format exists. Otherwise the name
	    // given to getNew stands.
	    VForm form = VForm.getNew(pref, "start");
	    if (form.getUniqueFormNameFormat() != null) {
		form.setName(FORM_NAME);
	    }

	    VBuiltInField field = null;
	    String inputmode = config.getSettingValue("inputmode", md);
	    VProperty property = null;

	    VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("form_confidence_level", md), DEFAULT_FORM_CONFIDENCE);

	    // Matching ignores case. "dtmf" gives code 1 and "voice" or "asr" gives 2. Any other
	    // value, including null or "both", gives 3 with both modes enabled.
	    if ("dtmf".equalsIgnoreCase(inputmode)) {
		property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf");
		field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF);
		inputModeVar = 1;
	    }
	    else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode)) {
		property = VProperty.getNew(pref, VProperty.INPUT_MODES, "voice");
		field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);
		inputModeVar = 2;
	    }
	    else {
		property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf voice");
		field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);
		inputModeVar = 3;
	    }

	    // Check if there is a field name configured. If so set that, else set the default field name
	    String myFieldName = config.getSettingValue("field_name", md);
	    // An empty name, or one equal to the default, takes the else branch, and the field keeps
	    // its unique name format.
	    if (myFieldName != null && !"".equals(myFieldName) && !DEFAULT_MAIN_FIELD_NAME.equals(myFieldName))
	    {
		field.setName(myFieldName);
		// a field renamed by the user keeps its name as configured
		field.setUniqueFormItemNameFormat(null);
	    }
	    else {
		field.setName(DEFAULT_MAIN_FIELD_NAME);
	    }

	    // The complete name is read after the parent form is set. The submit expressions,
	    // confidence variables and scratch data all use this name.
	    field.setParentFormName(form.getCompleteFormName());
	    String completeFieldName = field.getCompleteFormItemName();

	    // Help Link is added if the help hotlink voice or dtmf grammar values are configured.
	    boolean addHelpLinkGrammars = false;
	    // The help link is attached only when at least one help keyword or help keypress is
	    // configured; either mode alone is enough.
	    VGrammar helpGram = VGrammar.getNew(pref, true);

	    if (md.getDocumentLanguage() != null) {
		helpGram.setLanguage(md.getDocumentLanguage());
	    }

	    String[] helpVoice = config.getSettingValues("help_voice_keyword", md);
	    if (helpVoice != null) {
		addHelpLinkGrammars = true;
		helpGram.setSpeechInline(helpVoice);
	    }
	    String[] helpDtmf = config.getSettingValues("help_dtmf_keypress", md);
	    if (helpDtmf != null) {
		addHelpLinkGrammars = true;
		helpGram.setDtmfInline(helpDtmf);
	    }
	    if (addHelpLinkGrammars) {
		VLink helpLink = VLink.getNew(pref, VLink.THROW_EVENT, "help", helpGram);
		field.setLinks(helpLink);
	    }

	    // The modal setting defaults to false and is applied to this field only.
	    boolean modal = config.getBooleanSettingValue("modal", false, md);
	    field.setModal(modal);

	    // set property maxnbest to the value of the setting configured (in a browser specific way)
	    if (inputModeVar != 1) {
		int maxNBest = config.getIntSettingValue("maxnbest", md);
		if (maxNBest <= 0)
		    maxNBest = 1;
		MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
	    }

	    form.setProperties(property);

	    // voice_grammar falls back to asr_grammar and voice_keyword falls back to asr_keyword when
	    // unset.
	    String[] asr = config.getSettingValues("voice_grammar", md);
	    if (asr == null) {
		asr = config.getSettingValues("asr_grammar", md);
	    }
	    String[] dtmf = config.getSettingValues("dtmf_grammar", md);
	    String[] asrTemp = config.getSettingValues("voice_keyword", md);
	    if (asrTemp == null) {
		asrTemp = config.getSettingValues("asr_keyword", md);
	    }
	    String[] asrInline = null;
	    String[] asrValue  = null;
	    String[] asrWeight = null;
	    String[] asrLang1  = null;
	    String[] asrLang2  = null;

	    // split the array into different components such that each component will hold one property of the handlers 
	    // for eg: inline, value, language, weight ....
	    if (asrTemp != null) {
		int arrayLen = asrTemp.length;
		asrInline = new String[arrayLen];
		asrValue  = new String[arrayLen];
		asrWeight = new String[arrayLen];
		asrLang1  = new String[arrayLen];
		asrLang2  = new String[arrayLen];
		for (int i = 0; i < arrayLen; i++) {
		    // [[language-context];[language-code];[weight];]keyword
		    String str = asrTemp[i].trim();
		    // split drops trailing empty strings, so "en;en-US;0.5;" gives three parts and is
		    // rejected. The accepted forms are keyword, weight;keyword, or
		    // context;code;weight;keyword. For example, "0.8;yes please [1]" gives weight 0.8.
		    String[] parts = str.split(";");
		    String lang1Part = null;
		    String lang2Part = null;
		    String weightPart = null;
		    String keywordPart = null;

		    if (parts.length == 1) {
			keywordPart = trim(parts[0]);
		    }
		    else if (parts.length == 2) {
			keywordPart = trim(parts[1]);
			weightPart = trim(parts[0]);
		    }
		    else if (parts.length == 4) {
			keywordPart = trim(parts[3]);
			weightPart = trim(parts[2]);
			lang2Part = trim(parts[1]);
			lang1Part = trim(parts[0]);
		    }
		    else {
			throw new ElementException("The \"Voice Keyword\" setting for " + md.getCurrentElement()
				+ " should be configured in the format \"[[language-context];[language-code];[weight];]keyword\", "
				+ "where keyword can optionally be followed by [return value] (including brackets).");
		    }

		    // A bracketed suffix supplies the return value: "yes please [1]" gives inline "yes
		    // please" and value "1". Unless both brackets are present, the whole keyword serves as
		    // both inline text and value.
		    int startIndex = keywordPart.indexOf('[');
		    int endIndex = keywordPart.indexOf(']');

		    if (startIndex >= 0 && endIndex >= 0) {
			asrValue[i] = keywordPart.substring(startIndex + 1, endIndex).trim();
			asrInline[i] = keywordPart.substring(0, startIndex).trim();
		    }
		    else {
			asrValue[i] = keywordPart;
			asrInline[i] = keywordPart;
		    }

		    // The weight is only checked to parse as a float; its text is kept as given. An entry
		    // without a weight leaves null at its index.
		    if (weightPart != null) {
			try {
			    Float.parseFloat(weightPart);
			    asrWeight[i] = weightPart;
			}
			catch (NumberFormatException ne) {
			    throw new ElementException("\"Grammar Weight\" for a  \"Voice Keyword\" setting should be a float value for "
				    + md.getCurrentElement() + " voice element.");
			}
		    }

		    asrLang1[i] = lang1Part;
		    asrLang2[i] = lang2Part;
		}
	    }
	    String[] dtmfTemp = config.getSettingValues("dtmf_keypress", md);
	    String[] dtmfInline = null;
	    String[] dtmfValue = null;

	    String[] dtmfLang1 = null;
	    String[] dtmfLang2 = null;

	    // Parse the values and store the dtmfInline in one array and dtmfValue in another.
	    if (dtmfTemp != null) {
		int arrayLen = dtmfTemp.length;
		dtmfInline = new String[arrayLen];
		dtmfValue  = new String[arrayLen];
		dtmfLang1  = new String[arrayLen];
		dtmfLang2  = new String[arrayLen];

		for (int i = 0; i < arrayLen; i++) {
		    // [[language-context];[language-code];]keypress
		    String str = dtmfTemp[i].trim();
		    // Only one or three parts are valid: keypress, or context;code;keypress. For example,
		    // "en;en-US;1 [one]" gives inline "1" and value "one".
		    String[] parts = str.split(";");
		    String lang1Part = null;
		    String lang2Part = null;
		    String keypressPart = null;

		    if (parts.length == 1) {
			keypressPart = trim(parts[0]);
		    }
		    else if (parts.length == 3) {
			keypressPart = trim(parts[2]);
			lang2Part = trim(parts[1]);
			lang1Part = trim(parts[0]);
		    }
		    else {
			throw new ElementException("The \"DTMF Keypress\" setting for " + md.getCurrentElement()
				+ " should be configured in the format \"[[language-context];[language-code];]keypress\", "
				+ "where keypress can optionally be followed by [return value] (including brackets).");
		    }

		    int startIndex = keypressPart.indexOf('[');
		    int endIndex = keypressPart.indexOf(']');

		    if (startIndex >= 0 && endIndex >= 0) {
			dtmfValue[i] = keypressPart.substring(startIndex + 1, endIndex).trim();
			dtmfInline[i] = keypressPart.substring(0, startIndex).trim();
		    }
		    else {
			dtmfValue[i] = keypressPart;
			dtmfInline[i] = keypressPart;
		    }

		    dtmfLang1[i] = lang1Part;
		    dtmfLang2[i] = lang2Part;
		}// for loop
	    }// If (dtmfTemp != null)

	    // This single grammar collects every kept inline keyword and keypress. Each external
	    // grammar gets its own VGrammar further down.
	    VGrammar gram = VGrammar.getNew(pref);

	    if (md.getDocumentLanguage() != null) {
		gram.setLanguage(md.getDocumentLanguage());
	    }

	    boolean hasInlineGrammar = false;
	    boolean hasExternalGrammar = false;

	    String slot = config.getSettingValue("slot_name", md);

	    // if the slot is not configured, the field name is used
	    String arrayParam = completeFieldName;
	    // arrayParam names what each inline entry fills: slot_name when set, otherwise the
	    // complete field name. createFieldArray repeats it once per entry.
	    if (slot != null) {
		arrayParam = slot;
	    }
	    // If weight attribute is configured for one of the inline grammars, set the weight array too
	    boolean setWeightArray = false;

	    // In case of multiple language support, the inline grammar will be set
	    // to the VGrammar object only if it matches the languages set at
	    // document scope.
	    if (asrInline != null) {

		// Create temp arrays to store only the ASR inline grammars with appropriate language
		int count = 0;
		// loop through asrinline to get the total elements for which the inline grammar to be set
		for (int k = 0; k < asrInline.length; k++) {
		    if (hasSameLanguage(vxml, asrLang1[k])) {
			count++;
		    }
		}
		// The first pass counted the entries whose language-context passes hasSameLanguage, so
		// these arrays are sized exactly. The second pass fills them in order, and index ends
		// equal to count.
		String[] theAsrInline = new String[count];
		String[] theAsrValue  = new String[count];
		String[] theAsrWeight = new String[count];
		String[] theAsrLang2  = new String[count];

		int index = 0;
		// loop to store the values for the index
		for (int k = 0; k < asrInline.length; k++) {
		    if (hasSameLanguage(vxml, asrLang1[k])) {
			theAsrInline[index] = asrInline[k];
			theAsrValue[index] = asrValue[k];
			theAsrWeight[index] = asrWeight[k];
			if (asrWeight[k] != null) {
			    setWeightArray = true;
			}
			theAsrLang2[index] = asrLang2[k];
			index++;
		    }
		}

		// If every entry was filtered out, no inline speech grammar is set and hasInlineGrammar is
		// left unchanged.
		if (theAsrInline.length > 0) {
		    // The weighted overload is used as soon as any kept entry has a weight. Kept entries
		    // without a weight pass null in theAsrWeight.
		    if (setWeightArray) {
			gram.setSpeechInline(theAsrInline, createFieldArray(arrayParam, theAsrInline.length), theAsrValue, theAsrWeight, theAsrLang2);
		    }
		    else {
			// else set only with 4 args
			gram.setSpeechInline(theAsrInline, createFieldArray(arrayParam, theAsrInline.length), theAsrValue, theAsrLang2);
		    }
		    hasInlineGrammar = true;
		}
	    }

	    // In case of multiple language support, the inline grammar will be set
	    // to the VGrammar object only if it matches the languages set at
	    // document scope.
	    if (dtmfInline != null) {
		// Create temp arrays to store only the DTMF inline grammars with appropriate language
		int count = 0;
		// loop through DTMFInline to get the total elements for which the inline grammar to be set
		for (int k = 0; k < dtmfInline.length; k++) {
		    if (hasSameLanguage(vxml, dtmfLang1[k])) {
			count++;
		    }
		}
		// Same two-pass filtering as the voice keywords, but DTMF entries carry no weight.
		String[] theDtmfInline = new String[count];
		String[] theDtmfValue  = new String[count];
		String[] theDtmfLang2  = new String[count];

		int index = 0;
		// loop to store the values for the index
		for (int k = 0; k < dtmfInline.length; k++) {
		    if (hasSameLanguage(vxml, dtmfLang1[k])) {
			theDtmfInline[index] = dtmfInline[k];
			theDtmfValue[index] = dtmfValue[k];
			theDtmfLang2[index] = dtmfLang2[k];
			index++;
		    }
		}

		if (theDtmfInline.length > 0) {
		    gram.setDtmfInline(theDtmfInline, createFieldArray(arrayParam, theDtmfInline.length), theDtmfValue, theDtmfLang2);
		    hasInlineGrammar = true;
		}
	    }

	    // An external grammar is only added when its language matches the document languages
	    if (asr != null) {

		for (int i = 0; i < asr.length; i++) {
		    VGrammar gram2 = VGrammar.getNew(pref);

		    if (md.getDocumentLanguage() != null) {
			gram2.setLanguage(md.getDocumentLanguage());
		    }

		    // [[language-context];[language-code];[weight];[type];]URL
		    String externalVoiceGrammar = asr[i].trim();
		    // Voice grammar forms are URL, weight;type;URL, or context;code;weight;type;URL; two
		    // or four parts are rejected. For example, "0.6;application/srgs+xml;digits.grxml"
		    // sets weight 0.6 and the given media type.
		    String[] parts = externalVoiceGrammar.split(";");
		    String lang1Part = null;
		    String lang2Part = null;
		    String weightPart = null;
		    String typePart = null;
		    String urlPart = null;

		    if (parts.length == 1) {
			urlPart = trim(parts[0]);
		    }
		    else if (parts.length == 3) {
			urlPart = trim(parts[2]);
			typePart = trim(parts[1]);
			weightPart = trim(parts[0]);
		    }
		    else if (parts.length == 5) {
			urlPart = trim(parts[4]);
			typePart = trim(parts[3]);
			weightPart = trim(parts[2]);
			lang2Part = trim(parts[1]);
			lang1Part = trim(parts[0]);
		    }
		    else {
			throw new ElementException("The \"Voice Grammar\" setting for " + md.getCurrentElement()
				+ " should be configured in the format \"[[language-context];[language-code];[weight];[type];]URL\".");
		    }

		    if (urlPart == null) {
			throw new ElementException("The URL for the \"Voice Grammar\" setting for the element "
				+ md.getCurrentElement() + " is missing.");
		    }
		    gram2.setSpeechSource(urlPart);

		    if (typePart != null) {
			gram2.setMediaType(typePart);
		    }

		    if (weightPart != null) {
			try {
			    float floatWeight = Float.parseFloat(weightPart);
			    gram2.setWeight(floatWeight);
			}
			catch (NumberFormatException ne) {
			    throw new ElementException("\"Grammar Weight\" for a  \"Voice Grammar\" setting should be a float value for "
				    + md.getCurrentElement() + " voice element.");
			}
		    }

		    // setLanguage is called again with the language-code after the document language. The
		    // grammar is attached only when its language-context passes hasSameLanguage.
		    gram2.setLanguage(lang2Part);

		    if (hasSameLanguage(vxml, lang1Part)) {
			field.setGrammar(gram2);
			hasExternalGrammar = true;
		    }
		}
	    }
	    if (dtmf != null) {

		for (int j = 0; j < dtmf.length; j++) {
		    VGrammar gram3 = VGrammar.getNew(pref);

		    if (md.getDocumentLanguage() != null) {
			gram3.setLanguage(md.getDocumentLanguage());
		    }

		    // The browser-specific default media type is set before parsing, so an explicit type
		    // part can replace it.
		    MiscVoiceElementUtil.setDefaultMimeTypeForExternalDtmfGrammars(pref.getBrowserType(), gram3);

		    // [[language-context];[language-code];[type];]URL
		    String externalDtmfGrammar = dtmf[j].trim();
		    // DTMF grammar forms are URL, type;URL, or context;code;type;URL. There is no weight
		    // field.
		    String[] parts = externalDtmfGrammar.split(";");
		    String lang1Part = null;
		    String lang2Part = null;
		    String typePart = null;
		    String urlPart = null;

		    if (parts.length == 1) {
			urlPart = trim(parts[0]);
		    }
		    else if (parts.length == 2) {
			urlPart = trim(parts[1]);
			typePart = trim(parts[0]);
		    }
		    else if (parts.length == 4) {
			urlPart = trim(parts[3]);
			typePart = trim(parts[2]);
			lang2Part = trim(parts[1]);
			lang1Part = trim(parts[0]);
		    }
		    else {
			throw new ElementException("The \"DTMF Grammar\" setting for " + md.getCurrentElement()
				+ " should be configured in the format \"[[language-context];[language-code];[type];]URL\".");
		    }

		    if (urlPart == null) {
			throw new ElementException("The URL for the \"DTMF Grammar\" setting for the element "
				+ md.getCurrentElement() + " is missing.");
		    }
		    gram3.setDtmfSource(urlPart);

		    if (typePart != null) {
			gram3.setMediaType(typePart);
		    }

		    gram3.setLanguage(lang2Part);

		    if (hasSameLanguage(vxml, lang1Part)) {
			field.setGrammar(gram3);
			hasExternalGrammar = true;
		    }
		}
	    }
	    // Both flags are set only after language filtering, so grammars configured solely for
	    // other languages still lead to this error.
	    if (!hasInlineGrammar && !hasExternalGrammar) {
		throw new ElementException("At least one grammar setting should be configured for " + md.getCurrentElement()
			+ " voice element per language.");
	    }

	    if (slot != null) {
		field.setSlot(slot);
	    }

	    // The shared inline grammar is attached after the external ones and is first given the
	    // browser-specific slot handling with arrayParam.
	    if (hasInlineGrammar) {
		MiscVoiceElementUtil.setFoundationFormBuiltInFieldSlot(pref.getBrowserType(), gram, arrayParam);
		field.setGrammar(gram);
	    }

	    VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("form_initial_audio_group", 1);
	    VAudio aud = null;
	    VAudio initialAud = null;
	    // Without the initial audio group nothing is added to the page, and the else branch
	    // throws.
	    if (initialPrompt != null) {
		initialAud = initialPrompt.constructAudio(md);

		// after a disconfirmation, the disconfirm audio is played before the initial audio
		if (disconfirmAud != null) {
		    disconfirmAud.add(initialAud);
		    aud = disconfirmAud;
		}
		else
		    aud = initialAud;

		field.setPromptCount(1, aud);

		// The nomatch and noinput handlers are built from the form audio groups and the form
		// max-count settings, with 3 as the default limit, and receive the element's submit URL.
		NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(md, "form_nomatch_audio_group", "form_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
		field.add(nomatch.getEvent());

		NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(md, "form_noinput_audio_group", "form_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
		field.add(noinput.getEvent());

		// The help handler is added only when at least one help audio group is configured.
		List helpPromptList = config.getAudioGroupList("form_help_audio_group");
		if (helpPromptList.size() > 0) {
		    HelpPrompt help = new HelpPrompt(md, "form_help_audio_group");
		    field.add(help.getEvent());
		}

		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		String browserName = pref.getBrowserType();
		// On fill, this action declares completeNBestStr, and multipleSlotStr for the two browser
		// types. It then assigns the utterance data, runs the browser's form script and captures
		// form_confidence. Finally it submits with noinput_count and nomatch_count, which
		// addXmlBody reads on the next request.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);

		// these browsers need another var to fetch multiple slots of interpretation
		if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
		    finalAction.add(VAction.getNew(pref, VAction.VAR, "multipleSlotStr", "", true));
		}

		finalAction.add(VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref, secureLogging));

		finalAction.add(VAction.getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getFormScript(pref.getBrowserType())));
		finalAction.add(VAction.getNew(pref, VAction.VAR, "form_confidence", completeFieldName + "$.confidence", false));

		String s_namelist = MiscVoiceElementUtil.getFinalActionSubmitNamelistForFormWithConfirm(pref.getBrowserType());
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog" + s_namelist + " " + "noinput_count" + " " + "nomatch_count");

		field.add(finalAction);

		// The log block for the initial audio group is added to the form before the field.
		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "form_initial_audio_group", completeFieldName));
		form.add(field);
		vxml.add(form);

		// Stores the list, emptied above when it held names, together with the complete field name
		// that the "form" state uses to read the submitted value.
		md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

		return inputModeVar;
	    }
	    else {
		throw new ElementException("The form_initial_audio_group is  required for " + md.getCurrentElement()
			+ " voice element.");
	    }

	}

	/**
	 * Builds the yes/no confirmation form using the input mode chosen for capture. The submit
	 * sends confirm_confidence and both confirm counters, and addXmlBody records them on the next
	 * request. Throws ElementException when confirm_initial_audio_group is missing.
	 */
	private void promptForConfirm(VMain vxml, VoiceElementData md, int inputMode) throws VException, ElementException
	{
	    VPreference pref = md.getPreference();
	    VoiceElementConfig config = md.getVoiceElementConfig();
	    int defaultMaxNomatch = 3;
	    int defaultMaxNoinput = 3;

	    md.setScratchData("state", "confirm");

	    VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIRM_CONFIDENCE);
	    VForm form = VForm.getNew(pref, "start");
	    if (form.getUniqueFormNameFormat() != null) {
		form.setName(CONFIRM_FORM_NAME);
	    }
	    // Declares both confirm counters in this form with the initial value "0".
	    form.add("confirm_noinput_count", "0", false, true);
	    form.add("confirm_nomatch_count", "0", false, true);

	    // Replay support for the confirmation is added when the replay setting is true.
	    String replayStr = config.getSettingValue("replay", md);
	    boolean replay = false;
	    // Replay is enabled only when the value reads "true" in any case. A missing value leaves
	    // it disabled.
	    if (replayStr != null && replayStr.equalsIgnoreCase("true")) {
		replay = true;
	    }

	    // A boolean built-in field. addXmlBody compares its submitted value against "true".
	    VBuiltInField confirmField = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, CONFIRM_FIELD_NAME, inputMode);
	    boolean modal = config.getBooleanSettingValue("modal", false, md);
	    confirmField.setModal(modal);
	    confirmField.setParentFormName(form.getCompleteFormName());
	    String completeFieldName = confirmField.getCompleteFormItemName();
	    VGrammar confirmGram = VGrammar.getNew(pref, true);

	    if (md.getDocumentLanguage() != null) {
		confirmGram.setLanguage(md.getDocumentLanguage());
	    }

	    // the replay event goes back to the start of the confirm form
	    VEvent event = VEvent.getNew(pref, "replay_event");
	    // The event is built in every case but added to the field only when replay is on. With
	    // reprompt turned off, it jumps to the start of the confirm form.
	    event.addCount(1);
	    event.setReprompt(1, false);
	    event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM, form.getCompleteFormName()));
	    if (replay) {
		VLink link = null;
		// The replay trigger is key 3 in DTMF mode, the word "replay" in voice mode, and both
		// otherwise.
		if (inputMode == 1) {
		    confirmGram.setDtmfInline(new String[]{"3"});
		    link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
		}
		else if (inputMode == 2) {
		    confirmGram.setSpeechInline(new String[]{"replay"});
		    link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
		}
		else {
		    confirmGram.setSpeechInline(new String[]{"replay"});
		    confirmGram.setDtmfInline(new String[]{"3"});
		    link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
		}
		confirmField.setLinks(link);

		confirmField.add(event);
	    }

	    VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("confirm_initial_audio_group", 1);

	    if (initialPrompt != null) {
		confirmField.setPromptCount(1, initialPrompt.constructAudio(md));

		// Same handler wiring as the capture form, but counted against the confirm max-count
		// settings and the confirm audio groups.
		NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(md, "confirm_nomatch_audio_group", "confirm_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
		confirmField.add(nomatch.getEvent());
		NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(md, "confirm_noinput_audio_group", "confirm_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
		confirmField.add(noinput.getEvent());
		List list = config.getAudioGroupList("confirm_help_audio_group");
		if (list.size() > 0) {
		    HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
		    confirmField.add(help.getEvent());
		}

		confirmField.add(VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref));

		// The yes audio and its assignment run only under the browser-specific condition that the
		// field equals "true".
		VoiceElementConfig.AudioGroup yesPG = config.getAudioGroup("yes_audio_group", 1);
		if (yesPG != null) {
		    VIfGroup ifg = VIfGroup.getNew(pref);
		    ifg.add(MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true"),
			    yesPG.constructAudio(md),
			    VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref));

		    confirmField.add(ifg);
		}
		// Submits confirm_confidence and the two confirm counters. addXmlBody stores
		// confirm_confidence and copies each counter into element data when it is present.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "confirm_confidence", completeFieldName + "$.confidence", false);
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence confirm_noinput_count confirm_nomatch_count");
		confirmField.add(finalAction);

		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "confirm_initial_audio_group", completeFieldName));

		form.add(confirmField);
		vxml.add(form);

		// Saved only after the form is complete, so the next request reads the answer under
		// exactly this name.
		md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
	    }
	    else {
		throw new ElementException("The confirm_initial_audio_group is required for " + md.getCurrentElement()
			+ " voice element.");
	    }
	}

	/**
	 * Returns length copies of arrayParam, one per inline grammar entry. A length of 0 gives an
	 * empty array.
	 */
	private String[] createFieldArray(String arrayParam, int length)
	{
	    String[] result = new String[length];

	    for (int i = 0; i < length; ++i) {
		result[i] = arrayParam;
	    }
	    return result;
	}

	/**
	 * Clears each comma-separated name by setting it to null. The trailing comma of the list
	 * produces no empty token, because StringTokenizer skips it.
	 */
	protected void removePriorElementData(VoiceElementData ved, String elementDataNames)
	{
	    StringTokenizer token = new StringTokenizer(elementDataNames, ",");
	    try
	    {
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
		// ignored, remaining element data is left as it is
	    }
	}
}
