/*
 * Generates the VoiceXML for a two-stage dialog: it captures a caller's input through DTMF and/or
 * speech grammars, then asks a yes/no question to confirm it, and goes back to capture after each
 * disconfirmation. The framework calls addXmlBody once per request. A "state" scratch value
 * (unset, "form" or "confirm") decides whether to build the capture form through promptForForm,
 * store the submitted result and build the confirmation form through promptForConfirm, or end with
 * an exit state. Scratch data carries the input-mode code, the disconfirm count and the complete
 * field names from one request to the next. The element data item element_data_created holds a
 * comma-separated list of created names so the next capture pass can clear them. The remaining
 * public methods describe the settings, audio groups, exit states and element data to the
 * framework.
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
import com.lanrenor.server.voiceElement.util.NoMatchPromptWithCountersWithoutUtterance;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This element is used to input values from a customer and then present to
 * the customer a menu to either accept or deny the entered value. This voice
 * element allows language contexts to be specified for its grammars, such
 * that only the grammars matching the document language are used.
 *
 */
public class MFoundationFormWithConfirm extends VoiceElementBase implements LanrenorElement
{
	/**
	 * The form name used for the main form.
	 */
	protected static final String FORM_NAME = "formWCMainForm";
	
	/**
	 * The form name used for the subform for prompting for confirmation of the
	 * value selected in the main form.
	 */
	protected static final String CONFIRM_FORM_NAME = "formWCConfirmForm";
	
	/**
	 * Field name used when the field_name setting is missing, empty or equal to this value; in
	 * those cases promptForForm keeps the field's unique form-item name format, and for any other
	 * name it clears that format.
	 */
	private static final String DEFAULT_MAIN_FIELD_NAME = "foundation_fld";
	/**
	 * Scratch key under which promptForForm stores the complete capture field name; addXmlBody
	 * uses it to find the submitted value among the request parameters.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Fallback passed to addConfidenceProperty when form_confidence_level has no value.
	 */
	private static final String DEFAULT_FORM_CONFIDENCE = "0.4";
	/**
	 * Name of the built-in boolean field created by promptForConfirm.
	 */
	private static final String CONFIRM_FIELD_NAME = "form_confirm_fld";
	/**
	 * Scratch key for the complete confirmation field name, whose request parameter addXmlBody
	 * compares with "true".
	 */
	private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
	/**
	 * Fallback passed to addConfidenceProperty when confirm_confidence_level has no value.
	 */
	private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";
	/**
	 * Document noinput timeout used when the noinput_timeout setting yields null.
	 */
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
	/**
	 * Element data name holding a comma-separated list of element data names created by this
	 * element, so promptForForm can clear them before a new capture pass.
	 */
	private static final String ELEMENT_DATA_CREATED = "element_data_created";
	/**
	 * Default for dtmf_overlay_interval; promptForForm reads the interval only when dtmf_overlay
	 * is true.
	 */
	private static final String DEFAULT_OVERLAY_INTERVAL = "1000ms";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementName()
	 */
	public String getElementName()
	{
		return "Form_With_Confirm";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDescription()
	 */
	public String getDescription()
	{
		// NEW_LINE is inherited rather than declared here, and it separates the sentences of the
		// description.
		return ( "The Form_With_Confirm voice element collects input from the user" + NEW_LINE
				+ "as defined by DTMF (touchtone) or speech recognition grammars"
				+ NEW_LINE + "and presents a confirmation menu to re-enter the input if so desired. " );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDisplayFolderName()
	 */
	public String getDisplayFolderName()
	{
		return "Form";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getSettings()
	 */
	public Setting[] getSettings() throws ElementException
	{
		// The array holds 24 settings. Defaults and dependencies below are attached by array
		// index, so inserting or moving a setting means renumbering every later index reference.
		Setting[] settingArray = new Setting[24];
		
		// global collection inputmode setting
		settingArray[0] = new Setting( Setting.INPUTMODE );
		
		// global noinput timeout setting
		settingArray[1] = new Setting( Setting.NOINPUT_TIMEOUT );
		
		// A value of 0 is described as unlimited; the capture-form nomatch/noinput handlers built
		// in promptForForm read these limits by name, with 3 as their coded default.
		settingArray[2] = new Setting( "form_max_noinput_count", "Form Max NoInput Count",
				"The maximum number of noinput events allowed during input capture."
					+ NEW_LINE + "Possible values: int >= 0. 0 = infinite noinputs."
					+ " Default = 3.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 0 ), null );
		
		settingArray[3] = new Setting( "form_max_nomatch_count", "Form Max NoMatch Count",
				"The maximum number of nomatch events allowed during input capture."
					+ NEW_LINE + "Possible values: int >= 0. 0 = infinite nomatches."
					+ " Default = 3.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 0 ), null );
		
		// Read by name by the confirmation form's noinput and nomatch handlers in
		// promptForConfirm.
		settingArray[4] = new Setting( "confirm_max_noinput_count", "Confirm Max NoInput Count",
				"The maximum number of noinput events allowed during confirmation."
					+ NEW_LINE + "Possible values: int >= 0. 0 = infinite noinputs."
					+ " Default = 3.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 0 ), null );
		
		settingArray[5] = new Setting( "confirm_max_nomatch_count", "Confirm Max NoMatch Count",
				"The maximum number of nomatch events allowed during confirmation."
					+ NEW_LINE + "Possible values: int >= 0. 0 = infinite nomatches."
					+ " Default = 3. ",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 0 ), null );
		
		// addXmlBody reads this value. Only a value above 0 turns the limit on, and the element
		// ends when the running disconfirm count equals it; Integer.parseInt throws on a
		// non-numeric value.
		settingArray[6] = new Setting( "max_disconfirmed_count", "Max Disconfirmed Count",
				"The maximum number of times a captured input can be disconfirmed."
 					+ NEW_LINE + "Possible values: int >= 0. 0 = infinite disconfirmations."
					+ " Default = 3.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 0 ), null );
		
		// Passed to addConfidenceProperty for the capture form; the float pair matches the
		// described range of 0.0 to 1.0.
		settingArray[7] = new Setting( "form_confidence_level", "Form Confidence Level",
				"The confidence level threshold to use during input capture."
					+ NEW_LINE + "Possible values: decimal (0.0 - 1.0). Default = 0.40.",
					true, // isBeyondListing,
					true, // isRequired
					true, // isConfigurable
					Float.valueOf( 0.0F ), Float.valueOf( 1.0F ) );
		settingArray[8] = new Setting( "confirm_confidence_level", "Confirm Confidence Level",
				"The confidence level threshold to use during confirmation."
					+ NEW_LINE + "Possible values: decimal (0.0 - 1.0). Default = 0.50.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Float.valueOf( 0.0F ), Float.valueOf( 1.0F ) );
		
		// promptForForm splits each value on ';' into 1, 3 or 5 parts, and any other count throws
		// ElementException. Example: "en;en-US;0.5;application/srgs+xml;main.grxml" gives language
		// context en, language code en-US, weight 0.5, the media type and the URL.
		settingArray[9] = new Setting( "voice_grammar", "Voice Grammar",
				"External voice grammar. Syntax: [[language-context];[language-code];[weight];[type];]URL",
				false, // isBeyondListing
				false, // isRequired
				true, // isConfigurable
				Setting.STRING ); // settingType, complex
		// Split on ';' into 1, 2 or 4 parts: URL; type;URL; or context;code;type;URL. DTMF
		// grammars take no weight.
		settingArray[10] = new Setting( "dtmf_grammar", "DTMF Grammar",
				"External DTMF grammar. Syntax: [[language-context];[language-code];[type];]URL",
				false, // isBeyondListing
				false, // isRequired
				true, // isConfigurable
				Setting.STRING ); // settingType, complex
		// Split on ';' into 1, 2 or 4 parts. A bracketed suffix becomes the return value: "yes
		// please [yes]" is matched as "yes please" and returns "yes".
		settingArray[11] = new Setting( "voice_keyword", "Voice Keyword",
				"Inline voice grammar. Syntax: [[language-context];[language-code];[weight];]keyword,"
					+ NEW_LINE + "where keyword can optionally be followed by [return value] (including brackets).",
				false, // isBeyondListing
				false, // isRequired
				true, // isConfigurable
				Setting.STRING ); // settingType, complex
		// Split on ';' into 1 or 3 parts. Example: "en;en-US;1 [one]" is kept only when
		// hasSameLanguage accepts context en; it then matches keypress 1 and returns "one".
		settingArray[12] = new Setting( "dtmf_keypress", "DTMF Keypress",
				"Inline DTMF grammar. Syntax: [[language-context];[language-code];]keypress,"
					+ NEW_LINE + "where keypress can optionally be followed by [return value] (including brackets).",
				false, // isBeyondListing
				false, // isRequired
				true, // isConfigurable
				Setting.STRING ); // settingType, complex
		
		// All help keywords and keypresses go into one dynamic link grammar that throws the help
		// event; help audio is attached only when form_help_audio_group is configured.
		settingArray[13] = new Setting( "help_voice_keyword", "Help Voice Keyword",
				"Defines a custom inline voice grammar to activate a \"help\" hotlink"
					+ " within the current Form element." + NEW_LINE
					+ "Each configuration of this setting adds an option for the link grammar to be matched." + NEW_LINE
					+ "The valid format is a string specifying just the utterance."
					+ " For example - news report",
					false, // isBeyondListing
					false, // isRequired
					true, // isConfigurable
					Setting.STRING ); // settingType, complex
		
		settingArray[14] = new Setting( "help_dtmf_keypress", "Help DTMF Keypress",
				"Specifies a custom inline DTMF grammar to activate a"
					+ " \"help\" hotlink within the current Form element." + NEW_LINE
					+ "Each configuration of this setting adds an option for the link grammar to be matched." + NEW_LINE
					+ "The valid format is a character (0-9, #, *) representing just the keypress."
					+ " For example - #",
					false, // isBeyondListing
					false, // isRequired
					true, // isConfigurable
					Setting.STRING ); // settingType, complex
		
		// Both promptForForm and promptForConfirm pass this value to setModal on their fields.
		settingArray[15] = new Setting( "modal", "Disable Hotlinks",
				"Whether or not to disable all Hotlink elements and Local Hotlinks"
					+ " for the duration of this element.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Setting.BOOLEAN ); // settingType, boolean
		
		// promptForForm uses this as the capture field's name.
		settingArray[16] = new Setting( "field_name", "Field Name",
				"The value to assign to the VXML field-level name attribute."
					+ " Default = foundation_fld.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Setting.STRING ); // settingType, complex
		
		// When set, this value becomes the field's slot and replaces the complete field name as
		// the target recorded for every inline grammar entry.
		settingArray[17] = new Setting( "slot_name", "Field Slot",
				"The name to assign to the vxml field-level slot attribute."
					+ NEW_LINE + "If left unspecified(i.e the default value) the field will not have a slot attribute.",
					false, // isBeyondListing,
					true, // isRequired
					true, // isConfigurable
					Setting.STRING); // settingType, complex
		
		// Compared with the name before ':' in each '+'-separated part of every n-best
		// interpretation. Each match yields element data named slot plus hypothesis number, for
		// example city1.
		settingArray[18] = new Setting( "slot_element_data", "Slot Element Data",
				"The slot name in the Form grammars for which element data should be created."
					+ NEW_LINE + "This is a repeatable setting so multiple slot names can be specified." + NEW_LINE
					+ "For each slot configured, element data using the same " + NEW_LINE
					+ "configuration value will be created to store the value returned by that slot.",
					false, // isBeyondListing
					false, // isRequired
					true, // isConfigurable
					Setting.STRING ); // settingType, complex
		
		// promptForForm forces values of 0 or less to 1 and skips this property for DTMF-only
		// input.
		settingArray[19] = new Setting( "maxnbest", "Maxnbest",
				"The maximum number of speech recognition results that can be generated per voice input."
					+ NEW_LINE + "Possible values: int >= 1. Default = 1.",
					true, // isBeyondListing
					true, // isRequired
					true, // isConfigurable
					Integer.valueOf( 1 ), null );
		
		// When true, addXmlBody stores value, result, n-best utterances, interpretations and slot
		// data with logging off, and adds a "*****" companion named with the _secureLogging suffix
		// for each.
		settingArray[20] = new Setting( "secure_logging", "Secure Logging",
				"Whether or not to enable logging of potentially sensitive data"
					+ " of the Form_With_Confirm element." + NEW_LINE
					+ "If set to true, the element's potentially sensitive data will not"
					+ " log. Default = false.",
					true, // is Beyond listing
					true, // isRequired
					true, // isConfigurable
					Setting.BOOLEAN ); // Setting type: boolean
		
		// Added as a field property only when inputmode is not dtmf.
		settingArray[21] = new Setting( "recordutterance", "recordutterance",
				"To enable or disable the recording of user utterances.",
					true, // is Beyond listing
					true, // isRequired
					true, // isConfigurable
					Setting.BOOLEAN ); // Setting type: boolean
		
		// Added as a field property only when inputmode is not voice.
		settingArray[22] = new Setting( "dtmf_overlay", "DTMF Overlay",
				"Generates random DTMF Digits tone at random duration while DTMF recognition in progress",
				true, // is Beyond listing
				true, // isRequired
				true, // isConfigurable
				Setting.BOOLEAN ); // Setting type: boolean
		
		// Copied into the field properties only when dtmf_overlay is true; this code does not
		// check its format.
		settingArray[23] = new Setting( "dtmf_overlay_interval", "DTMF Overlay Interval",
				"Time Interval (in ms) between two DTMF tones generation (+-25% of mentioned duration, e.g. between 750ms - 1250ms for 1000ms)",
				true, // is Beyond listing
				true, // isRequired
				true, // isConfigurable
				Setting.STRING ); // Setting type: Complex
		
		// set default values
		settingArray[0].setDefaultValue( "both" );
		// Indexes 2 to 6 are the counter limits and 7 to 8 the confidence thresholds. The grammar
		// and keyword settings get no default, so they stay unset unless configured.
		settingArray[1].setDefaultValue( "5s" );
		settingArray[2].setDefaultValue( "3" );
		settingArray[3].setDefaultValue( "3" );
		settingArray[4].setDefaultValue( "3" );
		settingArray[5].setDefaultValue( "3" );
		settingArray[6].setDefaultValue( "3" );
		settingArray[7].setDefaultValue( "0.40" );
		settingArray[8].setDefaultValue( "0.50" );
		settingArray[15].setDefaultValue( "false" );
		settingArray[16].setDefaultValue( DEFAULT_MAIN_FIELD_NAME );
		settingArray[19].setDefaultValue( "1" );
		settingArray[20].setDefaultValue( "false" );
		settingArray[22].setDefaultValue( "false" );
		settingArray[23].setDefaultValue( DEFAULT_OVERLAY_INTERVAL );
		
		// set dependencies
		Dependency d1 = new Dependency( settingArray[0].getRealName(), "both", Dependency.EQUAL );
		// No single value can equal both "both" and "voice", so this array lists alternative
		// inputmode values under which the voice-related settings apply.
		Dependency d2 = new Dependency( settingArray[0].getRealName(), "voice", Dependency.EQUAL );
		Dependency[] depArray1 = { d1, d2 };
		settingArray[7].setDependencies( depArray1 );
		settingArray[8].setDependencies( depArray1 );
		settingArray[9].setDependencies( depArray1 ); // voice_grammar
		settingArray[11].setDependencies( depArray1 ); // voice_keyword
		settingArray[13].setDependencies( depArray1 ); // help_voice_keyword
		settingArray[19].setDependencies( depArray1 ); // maxnbest
		settingArray[21].setDependencies( depArray1 ); // recordutterance
		
		// The DTMF-related settings pair "both" with "dtmf" in the same way.
		Dependency d3 = new Dependency( settingArray[0].getRealName(), "dtmf", Dependency.EQUAL );
		Dependency[] depArray2 = { d1, d3 };
		settingArray[10].setDependencies( depArray2 ); // dtmf_grammar
		settingArray[12].setDependencies( depArray2 ); // dtmf_keypress
		settingArray[14].setDependencies( depArray2 ); // help_dtmf_keypress
		settingArray[22].setDependencies( depArray2 ); // dtmf_overlay
		
		// The overlay interval depends only on dtmf_overlay being "true" and reaches inputmode
		// only through that setting's own dependencies.
		Dependency d4 = new Dependency( settingArray[22].getRealName(), "true", Dependency.EQUAL );
		Dependency[] depArray3 = {d4};
		settingArray[23].setDependencies( depArray3 ); // dtmf_overlay_interval
		
		settingArray[21].setDefaultValue( "false" ); // recordutterance
		
		return settingArray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getAudioGroupDisplayOrder()
	 */
	public String[] getAudioGroupDisplayOrder()
	{
		// Each entry matches a key that getAudioGroups puts in its map, in display order.
		String[] displayOrder = new String[3];
		displayOrder[0] = "Form Data Capture";
		displayOrder[1] = "Form Data Confirm";
		displayOrder[2] = "End";
		return displayOrder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getAudioGroups()
	 */
	public HashMap getAudioGroups() throws ElementException
	{
		// Three groups: capture prompts, confirmation prompts and the end prompt. Only the two
		// initial groups are marked beyond listing.
		HashMap groups = new HashMap(3);

		// form_initial_audio_group is required at runtime: promptForForm throws ElementException
		// when it is missing.
		AudioGroup[] formCaptureArray = new AudioGroup[4];
		formCaptureArray[0] = new AudioGroup(
				"form_initial_audio_group",
				"Form Initial",
				"This audio group will be played on entry into the voice element.",
				true, // isBeyondListing
				true ); // isDTMFEnabled
		formCaptureArray[1] = new AudioGroup(
				"form_nomatch_audio_group",
				"Form NoMatch",
				"This audio group will be played when the caller enters an invalid value.",
				false, // isBeyondListing
				false ); // isDTMFEnabled
		formCaptureArray[2] = new AudioGroup(
				"form_noinput_audio_group",
				"Form NoInput",
				"This audio group will be played when the caller does not"
					+ " respond to the prompt to enter a value.",
				false, // isBeyondListing
				false ); // isDTMFEnabled
		formCaptureArray[3] = new AudioGroup(
				"form_help_audio_group",
				"Form Help",
				"This audio group will be played when the caller says 'help'"
					+ " after being prompted to enter a value.",
				false, // isBeyondListing
				false ); // isDTMFEnabled
		groups.put( "Form Data Capture", formCaptureArray );

		// confirm_initial_audio_group is required in the same way by promptForConfirm.
		// disconfirmed_audio_group is used in addXmlBody through getDisconfirmAud and
		// getAudioGroupInteractionAssignment.
		AudioGroup[] formConfirmArray = new AudioGroup[5];
		formConfirmArray[0] = new AudioGroup(
				"confirm_initial_audio_group",
				"Confirm Initial",
				"This audio group will be played after the caller enters a value,"
					+ " requesting the caller's confirmation of that value.",
					true, // isBeyondListing
					true ); // isDTMFEnabled
		formConfirmArray[1] = new AudioGroup(
				"confirm_nomatch_audio_group",
				"Confirm NoMatch",
				"This audio group will be played when the caller enters an invalid confirmation.",
				false, // isBeyondListing
				false ); // isDTMFEnabled
		formConfirmArray[2] = new AudioGroup(
				"confirm_noinput_audio_group",
				"Confirm NoInput",
				"This audio group will be played when the caller does not respond to the prompt"
					+ " to verify the number entered.",
					false, // isBeyondListing
					false ); // isDTMFEnabled
		formConfirmArray[3] = new AudioGroup(
				"confirm_help_audio_group",
				"Confirm Help",
				"This audio group will be played when the caller says 'help' after being prompted"
					+ " to verify the number entered.",
					false, // isBeyondListing
					false ); // isDTMFEnabled
		formConfirmArray[4] = new AudioGroup(
				"disconfirmed_audio_group",
				"Disconfirmed",
				"This audio group will be played when the caller disconfirms the value entered.",
					false, // isBeyondListing
					false ); // isDTMFEnabled
		groups.put( "Form Data Confirm", formConfirmArray );

		AudioGroup[] endArray = new AudioGroup[1];
		// Played from a conditional inside the confirmation field when the field value tests true.
		endArray[0] = new AudioGroup(
				"yes_audio_group",
				"Yes",
				"This audio group will be played when the caller confirms the value entered.",
				false, // isBeyondListing
				true ); // isDTMFEnabled
		groups.put( "End", endArray );

		return groups;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getExitStates()
	 */
	public ExitState[] getExitStates() throws ElementException
	{
		// addXmlBody ends the element by returning "done", "max_nomatch", "max_noinput" or
		// "max_disconfirmed".
		ExitState[] exitStateArray = new ExitState[4];
		exitStateArray[0] = new ExitState( ExitState.DONE );
		exitStateArray[1] = new ExitState( ExitState.MAX_NOMATCH );
		exitStateArray[2] = new ExitState( ExitState.MAX_NOINPUT );
		exitStateArray[3] = new ExitState( ExitState.MAX_DISCONFIRMED );
		return exitStateArray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementData()
	 */
	public ElementData[] getElementData() throws ElementException
	{
		// These are the declared items. addXmlBody also creates others, such as result,
		// nbestUtterance1 and slot-based names, and records them in element_data_created.
		ElementData[] elementDataArray = new ElementData[5];
		
		elementDataArray[0] = new ElementData( "value", "This element data contains the caller's input." );
		elementDataArray[1] = new ElementData( ElementData.VALUE_CONFIDENCE );
		elementDataArray[2] = new ElementData( ElementData.CONFIRM_CONFIDENCE );
		elementDataArray[3] = new ElementData( "nbestLength", "This stores the number of n-best hypotheses generated by the speech engine." );
		elementDataArray[4] = new ElementData( "filename", "This contains the waveform URI." );
		
		return elementDataArray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#addXmlBody(com.lanrenor.core.vfc.util.VMain,
	 *      java.util.Hashtable, com.lanrenor.server.session.VoiceElementData)
	 */
	public String addXmlBody( VMain vxml, Hashtable reqParameters, VoiceElementData md)
		throws VException, ElementException
	{
		// get config info
		VoiceElementConfig config = md.getVoiceElementConfig();
		
		// addXmlBody returns null while more VoiceXML must be played and returns an exit state
		// name once the element ends; any exception from the helpers propagates to the caller.
		VPreference pref = md.getPreference();
		VProperty prop = vxml.getProperties();
		// The document noinput timeout is set on every request, so each generated page carries it.
		String timeout = config.getSettingValue( "noinput_timeout", md );
		if ( timeout == null)
		{
			prop.add( VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT );
		}
		else
		{
			prop.add( VProperty.NOINPUT_TIMEOUT, timeout );
		}
		
		// Names recorded by earlier requests; counter names from this request are appended so that
		// a later capture pass clears them too.
		String elementDataCreated = md.getElementData( md.getCurrentElement(), ELEMENT_DATA_CREATED );
		if ( elementDataCreated == null )
		{
			elementDataCreated = "";
		}
		
		// only store the counters that were actually submitted
		String collect_noinput_count = (String) reqParameters.get( "noinput_count" );
		String collect_nomatch_count = (String) reqParameters.get( "nomatch_count" );
		String confirm_noinput_count = (String) reqParameters.get( "confirm_noinput_count" );
		String confirm_nomatch_count = (String) reqParameters.get( "confirm_nomatch_count" );
		
		// Each counter in the request is stored and its name is appended with a trailing comma;
		// when both collect counters arrive, the list grows by
		// "collect_noinput_count,collect_nomatch_count,".
		if ( collect_noinput_count != null)
		{
			md.setElementData( "collect_noinput_count", collect_noinput_count, 1, true );
			elementDataCreated += "collect_noinput_count,";
		}
		
		if ( collect_nomatch_count != null)
		{
			md.setElementData( "collect_nomatch_count", collect_nomatch_count, 1, true );
			elementDataCreated += "collect_nomatch_count,";
		}
		
		if ( confirm_noinput_count != null)
		{
			md.setElementData( "confirm_noinput_count", confirm_noinput_count, 1, true );
			elementDataCreated += "confirm_noinput_count,";
		}
		
		if ( confirm_nomatch_count != null)
		{
			md.setElementData( "confirm_nomatch_count", confirm_nomatch_count, 1, true );
			elementDataCreated += "confirm_nomatch_count,";
		}		
		
		// Location of the recording submitted with results; it is stored as filename on a
		// max-nomatch exit and after each capture.
		String utterance_filename = (String) reqParameters.get( "utterance_filename" );

		// the max nomatch/noinput/disconfirmed events end the element
		if ( reqParameters.get( "maxNoMatch" ) != null)
		{
			// The flags are checked in the order maxNoMatch, maxNoInput, maxDisconfirmed, so a
			// request carrying several of them ends with the first. Only the nomatch exit stores
			// the filename.
			md.setElementData( "filename", utterance_filename, 0, true);
			md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
			return "max_nomatch";
		}
		
		if ( reqParameters.get( "maxNoInput" ) != null)
		{
			// The list of created names is saved before the noinput exit, as it is for nomatch.
			md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
			return "max_noinput";
		}
		
		if ( reqParameters.get( "maxDisconfirmed" ) != null)
		{
			// This flag arrives through disconfirmAction below, which sets maxDisconfirmed to true
			// and submits it back to this element.
			return "max_disconfirmed";
		}
		
		// Input mode codes: 1 for DTMF, 2 for voice, 3 for both. promptForForm computes the code
		// and the first pass caches it in scratch; without a cached value it is 3.
		int inputMode = 3;
		String inputmodeStr = (String) md.getScratchData( "inputmode" );
		if ( inputmodeStr != null)
		{
			inputMode = Integer.parseInt( inputmodeStr );
		}
		
		boolean disconfirmLimitExists = false;
		// Defaults to 3 when the setting is null. A value of 0 or less leaves
		// disconfirmLimitExists false, so the disconfirm count is never compared with it.
		int maxDisconfirm = 3;
		String maxDisconfirmStr = config.getSettingValue( "max_disconfirmed_count", md );
		if ( maxDisconfirmStr != null)
		{
			maxDisconfirm = Integer.parseInt( maxDisconfirmStr );
		}
		if ( maxDisconfirm > 0 )
		{
			disconfirmLimitExists = true;
		}
		
		// The counter is seeded with "0" on first use so that the parseInt below never receives
		// null.
		String disconfirmCountStr = (String) md.getScratchData( "disconfirmCount" );
		if ( disconfirmCountStr == null)
		{
			md.setScratchData( "disconfirmCount", "0" );
		}
		int disconfirmCount = Integer.parseInt( (String) md.getScratchData("disconfirmCount") );
		
		// Built on every request but used only when the limit is reached and disconfirm audio
		// exists: it starts from the disconfirmed group's interaction assignment, sets
		// maxDisconfirmed to true and submits it back.
		VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment( "disconfirmed_audio_group", pref );
		disconfirmAction.add( VAction.VAR, "maxDisconfirmed", "true", true );
		disconfirmAction.add( getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed" );
		
		// check to see if we've already entered the form
		String state = (String) md.getScratchData( "state" );
		
		// retrieve submitted field name
		String submittedConfirmFieldName = (String) md.getScratchData( SUBMIT_CONFIRM_FIELD_NAME_SCRATCH );
		// The confirmation result is read under the field name saved by promptForConfirm; it stays
		// null until that name has been stored.
		String confirmVal = null;
		if ( submittedConfirmFieldName != null)
		{
			confirmVal = (String) reqParameters.get( submittedConfirmFieldName );
		}
		
		// New element data names are appended to this buffer and then saved as
		// element_data_created.
		StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
		
		// determine secure logging options
		boolean secureLogging = config.getBooleanSettingValue( "secure_logging", false, md );	
		// turnOnLogging is the inverse of secure_logging and is passed as the logging flag for
		// values that may be sensitive.
		boolean turnOnLogging = true;
		if ( secureLogging )
		{
			turnOnLogging = false;
		}
		
		if ( state == null)
		{
			// first time in; prompt for initial form
			md.setScratchData( "state", "form" );
			// Saved before promptForForm runs because promptForForm reads this list, clears every
			// listed name and then stores an empty list.
			md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
			// The returned code is cached so that later passes build the confirmation field with
			// the same input mode.
			inputMode = promptForForm( vxml, md, null );
			md.setScratchData( "inputmode", Integer.toString (inputMode));
			return null;
		}
		else if ( state.equals( "form" ) )
		{
			// coming back from the form; now we need prompt for confirmation
			
			// first, capture and store the returned value, and copy
			// to the result element data
			
			// retrieve submitted field name
			String submittedMainFieldName = (String) md.getScratchData( SUBMIT_MAIN_FIELD_NAME_SCRATCH );
			// Value of the capture field, looked up under the complete name saved by
			// promptForForm.
			String formCaptureField = null;
			if ( submittedMainFieldName != null)
			{
				formCaptureField = (String) reqParameters.get( submittedMainFieldName );
			}
			
			String browserName = pref.getBrowserType();
			// For these two browser types a missing field value falls back to multipleSlotStr, the
			// variable that the capture form's final action declares only for them.
			if ( (browserName.equals( "osb_osr_01" ) || browserName.equals( "nortel_osr_01" )) && formCaptureField == null)
			{
				formCaptureField = (String) reqParameters.get( "multipleSlotStr" );
			}
			// Confidence submitted through the form_confidence variable that the capture field's
			// final action declares.
			String formConfidence = (String) reqParameters.get( "form_confidence" );
			
			md.setElementData( "filename", utterance_filename, 0, true );
			// value and result hold the same capture; with secure logging each gets a masked
			// companion.
			md.setElementData( "value", formCaptureField, 0, turnOnLogging );
			if ( secureLogging )
			{
				md.setElementData( "value_secureLogging", "*****", 0, true );
			}
			md.setElementData( "value_confidence", formConfidence, 2, true );
			md.setElementData( "result", formCaptureField, 0, turnOnLogging );
			if ( secureLogging )
			{
				md.setElementData( "result_secureLogging", "*****", 0, true);
			}
			md.setElementData( "result_confidence", formConfidence, 2, true );
			// The list grows by "value,value_confidence,result,result_confidence," and, with
			// secure logging, by "value_secureLogging,result_secureLogging,".
			elementDataCreatedStrBuff.append( "value,value_confidence,result,result_confidence," );
			
			if ( secureLogging )
			{
				elementDataCreatedStrBuff.append( "value" ).append( "_secureLogging" );
				elementDataCreatedStrBuff.append( ",result" ).append( "_secureLogging" );
				elementDataCreatedStrBuff.append( "," );
			}

			// Submitted by the capture form. Hypotheses are separated by '|' characters, and the
			// fields inside each hypothesis by '^' characters.
			String completeNBestStr = (String) reqParameters.get( "completeNBestStr" );
			
			if ( completeNBestStr != null )
			{
				//create a list of the Slots.
				String[] slots = config.getSettingValues( "slot_element_data", md );
				boolean isMultipleSlots = false;
				ArrayList slotArrayList = null;
				
				// StringTokenizer treats each character of the delimiter string as a separator, so
				// "|||" splits on every '|' and skips empty tokens between them.
				StringTokenizer st = new StringTokenizer(completeNBestStr, "|||");
				// Hypothesis numbers start at 1 and end one above the count, which is why
				// nbestLength stores i-1.
				int i = 1;
				
				// one token per n-best hypothesis
				while(st.hasMoreElements())
				{
					// The slot list is rebuilt for each hypothesis because matched slots are
					// removed from it, so each configured slot is recorded at most once per
					// hypothesis.
					slotArrayList = new ArrayList();
					int alSize = 0;
					
					if(slots != null)
					{
						isMultipleSlots = true;
						
						for(int k = 0; k < slots.length; k++)
						{
							slotArrayList.add( slots[k] );	
						}
					}

					// Each hypothesis needs four '^'-separated fields in the order confidence,
					// utterance, inputmode, interpretation; with fewer, nextToken throws
					// NoSuchElementException. Example:
					// "0.82^^^two^^^voice^^^city:paris+day:monday" as hypothesis 1 stores
					// nbestConfidence1=0.82, nbestUtterance1=two, nbestInputmode1=voice and that
					// interpretation.
					String tokens = st.nextToken();
					StringTokenizer subST = new StringTokenizer(tokens, "^^^");
					md.setElementData( "nbestConfidence" + i, subST.nextToken(), 0, true);
					md.setElementData( "nbestUtterance" + i, subST.nextToken(), 0, turnOnLogging);
					
					if ( secureLogging )
					{
						md.setElementData( "nbestUtterance" + i + "_secureLogging", "*****", 0, true);
					}
					
					md.setElementData( "nbestInputmode" + i, subST.nextToken(), 0, true);
					String interpretation = subST.nextToken();
					md.setElementData( "nbestInterpretation" + i, interpretation, 0, turnOnLogging);
					
					if ( secureLogging )
					{
						md.setElementData( "nbestInterpretation" + i + "_secureLogging", "*****", 0, true);
					}
					
					// For hypothesis 2 the list grows by
					// "nbestConfidence2,nbestUtterance2,nbestInputmode2,nbestInterpretation2,".
					elementDataCreatedStrBuff.append( "nbestConfidence" ).append( i );
					elementDataCreatedStrBuff.append( ",nbestUtterance" ).append( i );
					elementDataCreatedStrBuff.append( ",nbestInputmode" ).append( i );
					elementDataCreatedStrBuff.append( ",nbestInterpretation" ).append( i );
					elementDataCreatedStrBuff.append( "," );

					if ( secureLogging )
					{
						elementDataCreatedStrBuff.append( "nbestUtterance" ).append( i ).append( "_secureLogging" ).append( "," );
										
						elementDataCreatedStrBuff.append( "nbestInterpretation" ).append( i ).append( "_secureLogging" ).append( "," );
					}
					
					// Slots are parsed only when the interpretation contains a '+', so a single
					// part such as "city:paris" is not split. Each part is cut at its first ':'
					// into name and value, and a part without ':' makes substring throw.
					StringTokenizer slotTK = new StringTokenizer(interpretation ,"+");
					int indexOfPlus = interpretation.indexOf("+");
					
					if(isMultipleSlots && indexOfPlus > -1)
					{
						while(slotTK.hasMoreElements())
						{
							alSize = slotArrayList.size();
							String slotStr = slotTK.nextToken();
							int indexOfColon = slotStr.indexOf(":");
							String slotName = slotStr.substring(0,indexOfColon);
							String slotValue = slotStr.substring(indexOfColon +1);
							
							for(int y= 0; y < alSize ; y++)
							{
								// Example: with slots [city, day] and interpretation
								// "city:paris+day:monday" on hypothesis 1, this stores city1=paris
								// and day1=monday and appends "city1,day1," to the list.
								if(slotName.equals(slotArrayList.get(y)))
								{
									// Setting EleDat.
									md.setElementData( slotName + i, slotValue, 0, turnOnLogging );
									elementDataCreatedStrBuff.append( slotName ).append( i ).append( "," );
									
									if ( secureLogging )
									{
										md.setElementData( slotName + i + "_secureLogging", "*****", 0, true);
										elementDataCreatedStrBuff.append( slotName ).append( i ).append( "_secureLogging" ).append( "," );
									}
									
									// Removing the matched name and breaking keeps the index loop
									// valid, and a slot name repeated in one interpretation is
									// recorded only the first time.
									slotArrayList.remove( y );
									break;
								}
							}
						}//end while 
					}
					
					i++;
				}//end while

				// After three hypotheses i is 4, so nbestLength is "3".
				md.setElementData( "nbestLength", Integer.toString(i-1), 1, true );
				elementDataCreatedStrBuff.append( "nbestLength," );
			}//end if
			
			
			//update the elementDataCreated variable.
			elementDataCreated = elementDataCreatedStrBuff.toString();
			
			// store the elements we just saved, so we can remove them later
			md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
			
			// Advancing the state first makes the next submission take the confirmation branch;
			// promptForConfirm also sets the same state.
			md.setScratchData( "state", "confirm" );
			promptForConfirm( vxml, md, inputMode );
			return null; //still working, need to play confirmation dialog
		}
		else
		{
			// coming back from the confirm; we're done or we have to go back to
			// the form

			if ("true".equals(confirmVal))
			{
				// coming back and confirmed; we're done
				
				md.setElementData( "confirm_value", confirmVal, 3, true );
				// This branch runs only when the submitted confirmation equals "true" exactly;
				// null or any other value takes the disconfirm branch below.
				md.setElementData( "confirm_confidence", (String) reqParameters.get( "confirm_confidence"), 2, true );
				elementDataCreatedStrBuff.append( "confirm_value,confirm_confidence," );
				
				//update the elementDataCreated variable.
				elementDataCreated = elementDataCreatedStrBuff.toString();
				
				// store the elements we just saved, so we can remove them later
				md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
				
				// The confirmation data is saved in the list before returning, so it is part of
				// what a later capture pass would clear.
				return "done";
			}
			else
			{
				// back disconfirmed; need to override what was captured before,
				// up in the form; to do so, we want to play the
				// disconfirmed_audio_group first, and then go back to the form
				
				md.setElementData( "confirm_value", confirmVal, 3, true );
				// A disconfirmation records the same confirm data as a confirmation; the next
				// capture pass clears it along with the earlier capture data.
				md.setElementData( "confirm_confidence", (String) reqParameters.get("confirm_confidence"), 2, true );
				elementDataCreatedStrBuff.append( "confirm_value,confirm_confidence," );
				
				//update the elementDataCreated variable.
				elementDataCreated = elementDataCreatedStrBuff.toString();

				// store the elements we just saved, so we can remove them later
				md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
				
				// The incremented count is saved before the audio is chosen, so getDisconfirmAud
				// and later requests see the new total.
				disconfirmCount++;
				md.setScratchData( "disconfirmCount", Integer.toString( disconfirmCount ) );
				
				VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud( md, config, disconfirmCount );

				// With a limit of 3 the count goes 1, 2, 3, and the third disconfirmation matches
				// here. Without disconfirm audio the element exits at once; otherwise the audio
				// plays, and disconfirmAction submits maxDisconfirmed, which ends the element on
				// the next request.
				if ( disconfirmLimitExists && disconfirmCount == maxDisconfirm)
				{
					if ( disconfirmAud == null )
					{
						return "max_disconfirmed";
					}
					else
					{
						VoiceElementUtil.playMaxDisconfirmAud( vxml, md, inputMode, disconfirmAud, disconfirmAction );
						return null;
					}
				}
				else
				{
					// go back to the main form to capture the input again
					md.setScratchData( "state", "form" );
					// The disconfirm audio, if any, is played ahead of the capture form's initial
					// prompt.
					promptForForm( vxml, md, disconfirmAud );
					return null; //still working, need to go back to previous form
				}
			}
		}
	}

	/**
	 * Builds the capture form. It clears element data from a prior pass, chooses the input mode,
	 * adds a help link and field properties, attaches inline and external grammars filtered by
	 * language, prompts and event handlers, and a final action that submits the result. It returns
	 * 1 for DTMF, 2 for voice or 3 for both, and stores the complete field name in scratch for
	 * addXmlBody.
	 */
	private int promptForForm( VMain vxml, VoiceElementData md, VAudio disconfirmAud )
		throws VException, ElementException
	{
		// declare variables (e.g., noinput_count) in case per_voice_element_scope=true
		VoiceElementUtil.declareCollectionNomatchNoInputVariables( vxml );		
		// Declares the document variable utterance_filename, which the final action assigns from
		// the recording and submits.
		vxml.add( "utterance_filename", "", true );
		
		// Clears every name recorded by addXmlBody, so a recapture after a disconfirmation does
		// not leave stale value, n-best, slot or confirm data.
		String elementDataCreated = md.getElementData( md.getCurrentElement(), ELEMENT_DATA_CREATED );
		
		if ( elementDataCreated != null && !elementDataCreated.equals( "" ) )
		{
			removePriorElementData( md, elementDataCreated );
			// The emptied list is saved at the end of this method.
			elementDataCreated = "";
		}
		
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();
		int inputMode = 3;
		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;
		
		md.setScratchData( "state", "form" );
		
		// document-level properties
		VProperty prop = vxml.getProperties();
		// apply the browser-specific properties
		MiscVoiceElementUtil.setBrowserProperties( pref.getBrowserType(), prop );
		
		// When the form reports a unique name format, it is renamed to FORM_NAME.
		VForm form = VForm.getNew( pref, "start");
		String val = form.getUniqueFormNameFormat();
		if ( val != null)
		  {
		    form.setName( FORM_NAME);
		  }
			
		// add the form and the appropriate form item
		VBuiltInField field = null;
		// Any inputmode other than dtmf, voice or asr (ignoring case), null included, selects both
		// modes and code 3.
		String inputmode = config.getSettingValue( "inputmode", md );
		
		// check if inputmode is null(if the global collection inputmode setting was not set)
		// then default it to dtmf and voice
		VProperty property = null;
		
		// The confidence property comes from form_confidence_level, or 0.4 when that is unset.
		VoiceElementUtil.addConfidenceProperty(
				vxml, inputmode, config.getSettingValue( "form_confidence_level", md ),
				DEFAULT_FORM_CONFIDENCE );
		
		if ( "dtmf".equalsIgnoreCase( inputmode ))
		{	
			property = VProperty.getNew( pref, VProperty.INPUT_MODES, "dtmf" );
			// The name "PLACEHOLDER" is replaced by the field_name handling below.
			field = VBuiltInField.getNew( pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF );
			inputMode = 1;
		}
		else if ( "voice".equalsIgnoreCase( inputmode ) || "asr".equalsIgnoreCase( inputmode ))
		{
			property = VProperty.getNew( pref, VProperty.INPUT_MODES, "voice" );
			field = VBuiltInField.getNew( pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE );
			inputMode = 2;
		}
		else
		{
			property = VProperty.getNew( pref, VProperty.INPUT_MODES, "dtmf voice" );
			field = VBuiltInField.getNew( pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE );
			inputMode = 3;
		}
		
		String myFieldName = config.getSettingValue( "field_name", md );
		// A custom name also clears the unique form-item name format; the default name keeps it.
		if ( myFieldName != null && !"".equals( myFieldName ) && !DEFAULT_MAIN_FIELD_NAME.equals( myFieldName ) )
		{
			field.setName( myFieldName );
			field.setUniqueFormItemNameFormat( null );
		}
		else
		{
			field.setName( DEFAULT_MAIN_FIELD_NAME);
		}
		
		// The parent form name is set before the complete field name is read, since grammars,
		// submit names and scratch data all use that complete name.
		field.setParentFormName( form.getCompleteFormName() );
		String completeFieldName = field.getCompleteFormItemName();
		
		boolean addHelpLinkGrammars = false;
		// One dynamic grammar collects all help keywords and keypresses, and the help link is
		// added only when at least one of the two settings has values.
		VGrammar helpGram = VGrammar.getNew( pref, true ); // Dynamic grammar
		if ( md.getDocumentLanguage() != null )
		{
			helpGram.setLanguage( md.getDocumentLanguage() );
		}
		String[] helpVoice = config.getSettingValues( "help_voice_keyword", md );
		if ( helpVoice != null)
		{
			addHelpLinkGrammars = true;
			helpGram.setSpeechInline( helpVoice );
		}
		String[] helpDtmf = config.getSettingValues( "help_dtmf_keypress", md );
		if ( helpDtmf != null)
		{
			addHelpLinkGrammars = true;
			helpGram.setDtmfInline( helpDtmf );
		}
		if ( addHelpLinkGrammars)
		{
			VLink helpLink = VLink.getNew( pref, VLink.THROW_EVENT, "help", helpGram );
			
			field.setLinks( helpLink );
		}
		
		// Defaults to false when the setting is absent.
		boolean modal = config.getBooleanSettingValue( "modal", false, md ); // true
																				// or
																				// false
		field.setModal(modal);
		
		boolean secureLogging = config.getBooleanSettingValue( "secure_logging", false, md );
		// A property set is created when the field has none; after that first block fieldProp is
		// set, so the later blocks add to it.
		VProperty fieldProp = field.getProperties();
		if ( fieldProp == null)
		{
			fieldProp = VProperty.getNew( pref, "com.cisco.secureLogging", ( secureLogging ? "true" : "false" ));
			field.setProperties( fieldProp );
		}
		else
		{
			fieldProp.add("com.cisco.secureLogging", ( secureLogging ? "true" : "false" ));
		}
		
		// With inputmode null, both this block and the overlay block below add their properties,
		// which matches the both-modes default.
		if ( !( "dtmf" ).equalsIgnoreCase( inputmode ))
		{
			boolean recordutterance = config.getBooleanSettingValue( "recordutterance", false, md );
			if ( fieldProp == null)
			{
				fieldProp = VProperty.getNew( pref, "recordutterance", ( recordutterance ? "true" : "false" ));
				field.setProperties( fieldProp );
			}
			else
			{
				fieldProp.add("recordutterance", ( recordutterance ? "true" : "false" ));
			}
		}
		
		if ( !( "voice" ).equalsIgnoreCase(inputmode ))
		{
			boolean dtmfOverlay = config.getBooleanSettingValue( "dtmf_overlay", false, md );
			if ( fieldProp == null)
			{
				fieldProp = VProperty.getNew( pref, "com.cisco.dtmfoverlay", ( dtmfOverlay ? "true" : "false" ));
				field.setProperties( fieldProp );
			}
			else
			{
				fieldProp.add("com.cisco.dtmfoverlay", ( dtmfOverlay ? "true" : "false" ));
			}
			if ( dtmfOverlay )
			{
				// The overlay interval is added only when the overlay is on.
				fieldProp.add("com.cisco.dtmfoverlayinterval", config.getSettingValue("dtmf_overlay_interval",md));
			}
		}
		
		// set the maxnbest value
		if ( inputMode != 1 )
		{
			// maxnbest applies to voice and both modes; a value of 0 or less becomes 1 and is
			// written as a document property for the browser type.
			int maxNBest = config.getIntSettingValue( "maxnbest", md );
			if ( maxNBest <= 0)
			{
				maxNBest = 1;
			}
			
			MiscVoiceElementUtil.setFormProperty( pref.getBrowserType(), prop, Integer.toString( maxNBest ) );
		}
		
		// The inputmodes property goes on the form, while the other properties sit on the field or
		// the document.
		form.setProperties(property);
		
		// add any grammars
		String[] asr = config.getSettingValues( "voice_grammar", md );
		// voice_grammar takes precedence; asr_grammar is read only when voice_grammar has no
		// values, and voice_keyword/asr_keyword follow the same rule.
		if ( asr == null )
		{
			// fall back to the older setting name
			asr = config.getSettingValues( "asr_grammar", md );
		}
		String[] dtmf = config.getSettingValues( "dtmf_grammar", md );		
		
		String[] asrTemp = config.getSettingValues( "voice_keyword", md );
		if ( asrTemp == null )
		{
			// fall back to the older setting name
			asrTemp = config.getSettingValues( "asr_keyword", md );
		}
		// Parallel arrays indexed like asrTemp: inline text, return value, optional weight,
		// language context and language code.
		String[] asrInline = null;
		String[] asrValue = null;
		String[] asrWeight = null;
		String[] asrLang1 = null;
		String[] asrLang2 = null;
		String keywordPart;
		String weightPart;
		String lang1Part;
		String lang2Part;
		
		if ( asrTemp != null)
		{
			int arrayLen = asrTemp.length;
			
			asrInline = new String[arrayLen];
			asrValue = new String[arrayLen];
			asrWeight = new String[arrayLen];
			asrLang1 = new String[arrayLen];
			asrLang2 = new String[arrayLen];
			
			for (int i = 0; i < arrayLen; i++)
			{
				String str = asrTemp[i].trim();
				// String.split drops trailing empty parts, so "0.8;" counts as one part. Example:
				// "en;en-US;0.8;yes [true]" gives context en, code en-US, weight 0.8 and keyword
				// "yes [true]"; a three-part value throws.
				String [] parts = str.split(";");
				lang1Part = null;
				lang2Part = null;
				weightPart = null;
				keywordPart = null;
				
				if ( parts.length == 1)
				{
			
					keywordPart = trim( parts[0] );
				}
				else if ( parts.length == 2)
				{
					keywordPart = trim( parts[1] );
					weightPart = trim( parts[0] );
				}
				else if ( parts.length == 4)
				{
			
					keywordPart = trim( parts[3] );
					weightPart = trim( parts[2] );
					lang2Part = trim( parts[1] );
					lang1Part = trim( parts[0] );
				}
				else
				{			
					throw new ElementException( "The \"Voice Keyword\" setting for " + md.getCurrentElement() +
						" should be configured in the format \"[[language-context];[language-code];[weight];]keyword\", " +
						"where keyword can optionally be followed by [return value] (including brackets).");
				}
				
				// "yes please [yes]" gives inline text "yes please" and value "yes", and any text
				// after ']' is dropped. Without both brackets, text and value are the same string.
				int startIndex = keywordPart.indexOf('[');
				int endIndex = keywordPart.indexOf(']');
				if (startIndex >= 0 && endIndex >= 0)
				{
					asrValue[i] = keywordPart.substring(startIndex+1, endIndex).trim();
					asrInline[i] = keywordPart.substring( 0, startIndex ).trim();
				}
				else
				{
					asrValue[i] = keywordPart;
					asrInline[i] = keywordPart;
				}
				
				// The weight is only checked for being a float and is kept as the original string;
				// entries without a weight leave null in asrWeight.
				if ( weightPart != null )
				{
					//ensure that "Grammar Weight" is a float value
					try
					{
						Float.parseFloat(weightPart);
						asrWeight[i] = weightPart;
					}
					catch (NumberFormatException ne)
					{
						throw new ElementException( "\"Grammar Weight\" for a "
								+ " \"Voice Keyword\" setting should be a float value for "
								+ md.getCurrentElement() + " voice element." );
					}
				}
				
				asrLang1[i] = lang1Part;
				asrLang2[i] = lang2Part;
			}
		}

		// DTMF keypress values are split on ';' into 1 or 3 parts: keypress, or
		// context;code;keypress. Bracket handling is the same as for voice keywords.
		String[] dtmfTemp = config.getSettingValues( "dtmf_keypress", md );
		String[] dtmfInline = null;
		String[] dtmfValue = null;
		String[] dtmfLang1 = null;
		String[] dtmfLang2 = null;
		String keypressPart;
		if ( dtmfTemp != null)
		{
			int arrayLen = dtmfTemp.length;
			
			dtmfInline = new String[arrayLen];
			dtmfValue = new String[arrayLen];
			dtmfLang1 = new String[arrayLen];
			dtmfLang2 = new String[arrayLen];
			
			for (int i = 0; i < arrayLen; i++)
			{
				String str = dtmfTemp[i].trim();
				String [] parts = str.split(";");
				lang1Part = null;
				lang2Part = null;
				keypressPart = null;
				
				if ( parts.length == 1)
				{
			
					keypressPart = trim( parts[0] );
				}
				else if ( parts.length == 3)
				{
					keypressPart = trim( parts[2] );
					lang2Part = trim( parts[1] );
					lang1Part = trim( parts[0] );
				}
				else
				{			
					throw new ElementException( "The \"DTMF Keypress\" setting for " + md.getCurrentElement() +
						" should be configured in the format \"[[language-context];[language-code];]keypress\", " +
						"where keypress can optionally be followed by [return value] (including brackets).");
				}
				
				int startIndex = keypressPart.indexOf('[');
				int endIndex = keypressPart.indexOf(']');
				if (startIndex >= 0 && endIndex >= 0)
				{
					dtmfValue[i] = keypressPart.substring(startIndex+1, endIndex).trim();
					dtmfInline[i] = keypressPart.substring( 0, startIndex ).trim();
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

		// One grammar holds all the inline keywords and keypresses that pass the language check,
		// each entry tied to arrayParam.
		VGrammar gram = VGrammar.getNew( pref );
		String[] theAsrInline;
		String[] theAsrValue;
		String[] theAsrWeight;
		String[] theAsrLang2;
		String[] theDtmfInline;
		String[] theDtmfValue;
		String[] theDtmfLang2;
		
		if ( md.getDocumentLanguage() != null )
		{
			gram.setLanguage( md.getDocumentLanguage() );
		}
		boolean hasInlineGrammar = false;
		boolean hasExternalGrammar = false;
		String slot = config.getSettingValue( "slot_name", md );
		// Inline entries return into the slot name when slot_name is set, otherwise into the
		// complete field name.
		String arrayParam = completeFieldName;
		if ( slot != null)
		{
			arrayParam = slot;
		}
		
		// Once any kept entry has a weight, the weighted overload is used, and entries without a
		// weight pass null.
		boolean setWeightArray = false;
		
		if ( asrInline != null)
		{
			//get the number of grammars with the same language
			int count = 0;
			// Two passes: the first counts the entries hasSameLanguage accepts in order to size
			// the arrays, and the second copies them in order. If it accepts the first and third
			// of three entries, the arrays have length 2 and hold those two.
			for ( int k = 0; k < asrInline.length; k++ )
			{
				if ( hasSameLanguage( vxml, asrLang1[k] ) )
				{
					count++;
				}
			}
			theAsrInline = new String[count];
			theAsrValue = new String[count];
			theAsrWeight = new String[count];
			theAsrLang2 = new String[count];
			int index = 0;
			for ( int k = 0; k < asrInline.length; k++ )
			{
				if ( hasSameLanguage( vxml, asrLang1[k] ) )
				{
					theAsrInline[index] = asrInline[k];
					theAsrValue[index] = asrValue[k];
					theAsrWeight[index] = asrWeight[k];
					if ( asrWeight[k] != null )
					{
						setWeightArray = true;
					}
					theAsrLang2[index] = asrLang2[k];
					index++;
				}
			}
			
			// When no entry is accepted nothing is added and hasInlineGrammar stays false.
			if ( theAsrInline.length > 0 )
			{
				if ( setWeightArray )
				{
					gram.setSpeechInline( theAsrInline, createFieldArray( arrayParam, theAsrInline.length ),
							theAsrValue, theAsrWeight, theAsrLang2 );
				}
				else
				{
					gram.setSpeechInline( theAsrInline, createFieldArray( arrayParam, theAsrInline.length ),
							theAsrValue, theAsrLang2 );
				}
				hasInlineGrammar = true;
			}
		}

		if ( dtmfInline != null)
		{
			//get the number of grammars with the same language
			int count = 0;
			for ( int k = 0; k < dtmfInline.length; k++ )
			{
				if ( hasSameLanguage( vxml, dtmfLang1[k] ) )
				{
					count++;
				}
			}
			theDtmfInline = new String[count];
			theDtmfValue = new String[count];
			theDtmfLang2 = new String[count];
			int index = 0;
			for ( int k = 0; k < dtmfInline.length; k++ )
			{
				if ( hasSameLanguage( vxml, dtmfLang1[k] ) )
				{
					theDtmfInline[index] = dtmfInline[k];
					theDtmfValue[index] = dtmfValue[k];
					theDtmfLang2[index] = dtmfLang2[k];
					index++;
				}
			}
			if ( theDtmfInline.length > 0 )
			{
				gram.setDtmfInline( theDtmfInline, createFieldArray( arrayParam, theDtmfInline.length ), theDtmfValue, theDtmfLang2 );
				hasInlineGrammar = true;
			}
		}
		
		String externalVoiceGrammar;
		if ( asr != null)
		{
			for (int i = 0; i < asr.length; i++)
			{
				// Each external voice grammar gets its own VGrammar. The document language is set
				// first, then setLanguage is called again with the entry's language code, which is
				// null for the 1- and 3-part forms.
				VGrammar gram2 = VGrammar.getNew( pref );
				
				if ( md.getDocumentLanguage() != null )
				{
					gram2.setLanguage( md.getDocumentLanguage() );
				}
		
				externalVoiceGrammar = asr[i].trim();
				// 1, 3 or 5 parts: URL; weight;type;URL; or context;code;weight;type;URL.
				String [] parts = externalVoiceGrammar.split(";");
				lang1Part = null;
				lang2Part = null;
				weightPart = null;
				String typePart = null;
				String urlPart = null;
				
				if ( parts.length == 1 )
				{
					urlPart = trim( parts[0] );
				}
				else if ( parts.length == 3 )
				{
					urlPart = trim( parts[2] );
					typePart = trim( parts[1] );
					weightPart = trim( parts[0] );
				}
				else if ( parts.length == 5)
				{
					urlPart = trim( parts[4] );
					typePart = trim( parts[3] );
					weightPart = trim( parts[2] );
					lang2Part = trim( parts[1] );
					lang1Part = trim( parts[0] );
				}
				else
				{			
					throw new ElementException( "The \"Voice Grammar\" setting for "
							+ md.getCurrentElement()
							+ " should be configured in the format \"[[language-context];"
							+ "[language-code];[weight];[type];]URL\"."
					);
				}
				
				if ( urlPart == null )
				{
					throw new ElementException( "The URL for the \"Voice Grammar\" setting for the element "
							+ md.getCurrentElement()
							+ " is missing."
					);
				}
				
				gram2.setSpeechSource( urlPart );
				
				// type is optional
				if ( typePart != null )
				{
					gram2.setMediaType( typePart );
				}
				
				// Unlike inline weights, which are kept as strings, this weight is parsed and set
				// as a float.
				if ( weightPart != null )
				{
					try
					{
						//ensure that the weightPart is a float
						float floatWeight = Float.parseFloat(weightPart);
						gram2.setWeight(floatWeight);
					}
					catch (NumberFormatException ne)
					{
						throw new ElementException( "\"Grammar Weight\" for a "
								+ " \"Voice Grammar\" setting should be a float value for "
								+ md.getCurrentElement() + " voice element." );
					}
				}
				
				gram2.setLanguage( lang2Part );
				
				// only add a grammar to the field with the same language declaration
				if ( hasSameLanguage( vxml, lang1Part ) )
				{
					// Only entries whose language context hasSameLanguage accepts are attached to
					// the field.
					field.setGrammar( gram2 );
					hasExternalGrammar = true;
				}				
			}
		}
		
		String externalDtmfGrammar;
		
		if ( dtmf != null)
		{
			for (int j = 0; j < dtmf.length; j++)
			{
				VGrammar gram3 = VGrammar.getNew( pref );
				
				if (md.getDocumentLanguage() != null )
				{
					gram3.setLanguage( md.getDocumentLanguage() );
				}
				
				// The browser-specific default media type is set first, and any explicit type part
				// is set after it.
				MiscVoiceElementUtil.setDefaultMimeTypeForExternalDtmfGrammars( pref.getBrowserType(), gram3 );
		
				externalDtmfGrammar = dtmf[j].trim();
				// 1, 2 or 4 parts: URL; type;URL; or context;code;type;URL.
				String [] parts = externalDtmfGrammar.split(";");
				lang1Part = null;
				lang2Part = null;
				String typePart = null;
				String urlPart = null;
				
				if ( parts.length == 1)
				{
					urlPart = trim( parts[0] );
				}
				else if ( parts.length == 2)
				{
					urlPart = trim( parts[1] );
					typePart = trim( parts[0] );
				}
				else if ( parts.length == 4)
				{
					urlPart = trim( parts[3] );
					typePart = trim( parts[2] );
					lang2Part = trim( parts[1] );
					lang1Part = trim( parts[0] );
				}
				else
				{			
					throw new ElementException( "The \"DTMF Grammar\" setting for "
							+ md.getCurrentElement()
							+ " should be configured in the format \"[[language-context];"
							+ "[language-code];[type];]URL\"."
					);
				}

				if ( urlPart == null )
				{
					throw new ElementException( "The URL for the \"DTMF Grammar\" setting for the element "
							+ md.getCurrentElement()
							+ " is missing."
					);
				}
				
				gram3.setDtmfSource( urlPart );
				
				// type is optional
				if ( typePart != null )
				{
					gram3.setMediaType( typePart );
				}
				
				gram3.setLanguage( lang2Part );
				
				// only add a grammar to the field with the same language declaration
				if ( hasSameLanguage( vxml, lang1Part ) )
				{
					field.setGrammar( gram3 );
					hasExternalGrammar = true;
				}				
			}
		}
		
		// Each language needs at least one grammar; entries filtered out by language do not count.
		if ( !hasInlineGrammar && !hasExternalGrammar )
		{
			throw new ElementException( "At least one grammar setting should be configured"
					+ " for " + md.getCurrentElement()
					+ " voice element per language." );
		}
		
		if ( slot != null )
		{
			field.setSlot( slot );
		}
		
		if ( hasInlineGrammar )
		{
			// The inline grammar is attached after the external ones, once the browser-specific
			// slot has been set on it.
			MiscVoiceElementUtil.setFoundationFormBuiltInFieldSlot( pref.getBrowserType(), gram, arrayParam );
			field.setGrammar( gram );
		}
		
		// get the initial prompt
		VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup( "form_initial_audio_group", 1 );
		VAudio aud = null;
		VAudio initialAud = null;
		if ( initialPrompt != null)
		{
			initialAud = initialPrompt.constructAudio( md );
			
			// play the disconfirm audio, if any, before the initial prompt
			if ( disconfirmAud != null)
			{
				// The initial prompt is appended to the disconfirm audio object, so the caller
				// hears the disconfirmed message and then the capture prompt as one first prompt.
				disconfirmAud.add( initialAud );
				aud = disconfirmAud;
			}
			else
			{
				aud = initialAud;
			}
			
			field.setPromptCount( 1, aud );
		}
		else
		{
			throw new ElementException( "The form_initial_audio_group is "
					+ " required for " + md.getCurrentElement()
					+ " voice element.");
		}
		
		// Modes that allow voice use the nomatch handler with the utterance, and DTMF-only uses
		// the variant without it. Both read form_max_nomatch_count with a default of 3 and submit
		// to getSubmitURL().
		if (! "dtmf".equalsIgnoreCase(inputmode) )
			{
				// now get the nomatch
				NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(
						md, "form_nomatch_audio_group", "form_max_nomatch_count",
						getSubmitURL(), defaultMaxNomatch );
				field.add( nomatch.getEvent() );
			}
		else
			{
				NoMatchPromptWithCountersWithoutUtterance nomatch = new NoMatchPromptWithCountersWithoutUtterance(
						md, "form_nomatch_audio_group", "form_max_nomatch_count",
						getSubmitURL(), defaultMaxNomatch );
				field.add( nomatch.getEvent() );
			}
		
		// now get the noinput
		NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(md,
				"form_noinput_audio_group", "form_max_noinput_count",
				getSubmitURL(), defaultMaxNoinput);
		// The noinput handler reads form_max_noinput_count with a default of 3.
		field.add(noinput.getEvent());
		
		// now get the help
		List helpPromptList = config.getAudioGroupList("form_help_audio_group");
		// Help handling is added only when form_help_audio_group has entries.
		if ( helpPromptList.size() > 0)
		{
			HelpPrompt help = new HelpPrompt( md, "form_help_audio_group" );
			field.add(help.getEvent());
		}
		
		// finally, to finish off the field, we need to interpret the received
		// value and then submit
		String browserName = pref.getBrowserType();
		// The final action runs when the field is filled. It declares completeNBestStr (and
		// multipleSlotStr for two browser types), assigns utterance data, the recording and
		// confidence, runs the browser script and submits.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true );
		if ( browserName.equals( "osb_osr_01" ) || browserName.equals( "nortel_osr_01" ) )
		{
			finalAction.add( VAction.getNew( pref, VAction.VAR, "multipleSlotStr", "", true ));
		}
		
		finalAction.add( VoiceElementUtil.getUtteranceInteractionAssignment(
				completeFieldName + "$.utterance", completeFieldName + "$.inputmode",
				completeFieldName, completeFieldName + "$.confidence", pref, secureLogging ) );
		finalAction.add( VAction.ASSIGN, "utterance_filename", completeFieldName + "$.recording", false );
		finalAction.add( VAction.getNew( pref, VAction.SCRIPT, MiscVoiceElementUtil.getFormScript( pref.getBrowserType() ) ));
		finalAction.add( VAction.getNew( pref, VAction.VAR, "form_confidence",
				completeFieldName + "$.confidence", false ));
		
		String s_namelist = MiscVoiceElementUtil.getFinalActionSubmitNamelistForFormWithConfirm( pref.getBrowserType() );
		// Submits the browser-specific namelist together with the counters and utterance_filename;
		// addXmlBody reads them as noinput_count, nomatch_count and utterance_filename.
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog" + s_namelist + " "
				+ "noinput_count" + " " + "nomatch_count" + " " + "utterance_filename");
		
		field.add( finalAction );
		form.add( VoiceElementUtil.getInitialAudioGroupLogBlock(
				pref, null, "form_initial_audio_group", completeFieldName ) );
		form.add( field );
		vxml.add( form );
		// Stores the list emptied above, and keeps the field name in scratch for reading the
		// submitted value.
		md.setElementData( ELEMENT_DATA_CREATED, elementDataCreated, 0, false );
		md.setScratchData( SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName );
		return inputMode;
	}

	/**
	 * Builds the yes/no confirmation form with the input mode chosen during capture, adds an
	 * optional replay link, prompts and handlers, and a final action that submits back. It stores
	 * the confirm field's complete name in scratch and throws if confirm_initial_audio_group is
	 * missing.
	 */
	private void promptForConfirm( VMain vxml, VoiceElementData md, int inputMode )
		throws VException, ElementException
	{
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();
		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;
		md.setScratchData( "state", "confirm" );

		// The confidence property comes from confirm_confidence_level, or 0.5 when unset.
		VoiceElementUtil.addConfidenceProperty(
				vxml, inputMode, config.getSettingValue( "confirm_confidence_level", md ),
				DEFAULT_CONFIRM_CONFIDENCE );
		
		// create confirm form
		VForm form = VForm.getNew( pref, "start" );
		String val = form.getUniqueFormNameFormat();
		if ( val != null)
		{
			form.setName( CONFIRM_FORM_NAME);
		}
		// Form-level counters start at 0 and are submitted back for addXmlBody to store.
		form.add( "confirm_noinput_count", "0", false, true);
		form.add( "confirm_nomatch_count", "0", false, true);
		
		// add the confirm field
		String replayStr = config.getSettingValue( "replay", md ); // can be null or "true"
		
		boolean replay = false;
		if ( replayStr != null && replayStr.equalsIgnoreCase( "true" ))
		{
			replay = true;
		}
		// Built-in boolean field whose submitted value addXmlBody compares with "true".
		VBuiltInField confirmField = VBuiltInField.getNew(pref,
				VBuiltInField.BOOLEAN, CONFIRM_FIELD_NAME, inputMode );
		
		boolean modal = config.getBooleanSettingValue( "modal", false, md ); // true
																				// or
																				// false
		confirmField.setModal(modal);
		
		boolean secureLogging = config.getBooleanSettingValue( "secure_logging", false, md );
		VProperty fieldProp = confirmField.getProperties();
		
		if(fieldProp == null)
		{
			fieldProp = VProperty.getNew( pref, "com.cisco.secureLogging", ( secureLogging ? "true" : "false" ));
			confirmField.setProperties( fieldProp );
		}
		else
		{
			fieldProp.add("com.cisco.secureLogging", ( secureLogging ? "true" : "false" ));
		}
				
		confirmField.setParentFormName(form.getCompleteFormName());
		String completeFieldName = confirmField.getCompleteFormItemName();

		// dynamic grammar for the replay link
		VGrammar confirmGram = VGrammar.getNew(pref, true);
		if (md.getDocumentLanguage() != null )
		{
		  confirmGram.setLanguage( md.getDocumentLanguage() );
		}
		
		// add a replay event
		VEvent event = VEvent.getNew( pref, "replay_event" );
		// The replay event goes back to the start of the confirm form, with reprompt off; it is
		// added to the field only when replay is enabled.
		event.addCount( 1 );
		event.setReprompt( 1, false);
		event.addItem( 1, VAction.getNew( pref, VAction.GOTO_FORM, form.getCompleteFormName() ) );
		
		// if the user wants us to enable replay, we should add a link
		if ( replay)
		{
			VLink link = null;
			// Replay input by mode: keypress 3 for DTMF, the word "replay" for voice, and both
			// otherwise.
			if ( inputMode == 1)
			{
				confirmGram.setDtmfInline( new String[] { "3" } );
				link = VLink.getNew( pref, VLink.THROW_EVENT, "replay_event", confirmGram );
			}
			else if ( inputMode == 2)
			{
				confirmGram.setSpeechInline( new String[] { "replay" } );
				link = VLink.getNew( pref, VLink.THROW_EVENT, "replay_event", confirmGram );
			}
			else
			{
				confirmGram.setSpeechInline( new String[] { "replay" } );
				confirmGram.setDtmfInline( new String[] { "3" } );
				link = VLink.getNew( pref, VLink.THROW_EVENT, "replay_event", confirmGram );
			}
			confirmField.setLinks( link );
			confirmField.add(event);
		}
		
		// get the initial prompt
		VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup( "confirm_initial_audio_group", 1 );
		
		if ( initialPrompt != null)
		{
			confirmField.setPromptCount( 1, initialPrompt.constructAudio( md ));
			
			// The nomatch handler is chosen from the raw inputmode setting, not from the inputMode
			// code passed in.
			String inputmode = config.getSettingValue( "inputmode", md );
			
			if (! "dtmf".equalsIgnoreCase(inputmode))
			{
				// now get the nomatch
				NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(
						md, "confirm_nomatch_audio_group", "confirm_max_nomatch_count",
						getSubmitURL(), defaultMaxNomatch );
				confirmField.add( nomatch.getEvent() );
			}
			else
			{
				NoMatchPromptWithCountersWithoutUtterance nomatch = new NoMatchPromptWithCountersWithoutUtterance(
						md, "confirm_nomatch_audio_group", "confirm_max_nomatch_count",
						getSubmitURL(), defaultMaxNomatch );
				confirmField.add( nomatch.getEvent() );
			}
			
			// now get the noinput
			NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(
					md, "confirm_noinput_audio_group",
					"confirm_max_noinput_count", getSubmitURL(), defaultMaxNoinput );
			confirmField.add(noinput.getEvent());
			
			// now get the help
			
			List list = config.getAudioGroupList("confirm_help_audio_group");
			if ( list.size() > 0)
			{
				HelpPrompt help = new HelpPrompt( md, "confirm_help_audio_group" );
				confirmField.add(help.getEvent());
			}
			
			confirmField.add( VoiceElementUtil.getUtteranceInteractionAssignment(
					completeFieldName + "$.utterance", completeFieldName + "$.inputmode",
					completeFieldName, completeFieldName + "$.confidence", pref ) );
			
			// play the yes audio group when the value is confirmed
			VoiceElementConfig.AudioGroup yesPG = config.getAudioGroup( "yes_audio_group", 1 );
			// The yes audio plays inside a conditional on the field being true, ahead of the
			// submitting action.
			if ( yesPG != null)
			{
				VIfGroup ifg = VIfGroup.getNew(pref);
				ifg.add( MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true" ),
						yesPG.constructAudio(md), VoiceElementUtil.getAudioGroupInteractionAssignment(
								"yes_audio_group", pref ) );
				confirmField.add(ifg);
			}
			
			// submit the confirmation back to this element
			VAction finalAction = VAction.getNew( pref, VAction.VAR, "confirm_confidence",
					completeFieldName + "$.confidence", false );
			// addXmlBody reads confirm_confidence and both confirm counters from this submission.
			finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence confirm_noinput_count confirm_nomatch_count");
			confirmField.add( finalAction );
			
			form.add( VoiceElementUtil.getInitialAudioGroupLogBlock(
					pref, null, "confirm_initial_audio_group", completeFieldName ) );
			form.add(confirmField);
			vxml.add(form);
			// Saved only once the form is complete, so addXmlBody can find the confirm value on
			// the next request.
			md.setScratchData( SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
		}
		else
		{
			throw new ElementException( "The confirm_initial_audio_group is "
					+ "required for " + md.getCurrentElement() + " voice element.");
		}
	}

	/**
	 * Returns length copies of arrayParam, one for each inline grammar entry; ("city", 3) gives
	 * [city, city, city].
	 */
	private String[] createFieldArray( String arrayParam, int length )
	{
		String[] result = new String[length];
		for ( int i = 0; i < length; i++)
		{
			result[i] = arrayParam;
		}
		return result;
	}
	
	/**
	 * Clears each comma-separated name by setting its element data to null; StringTokenizer skips
	 * empty tokens between commas, and an ElementException ends the loop, leaving later names as
	 * they were.
	 */
	protected void removePriorElementData( VoiceElementData ved, String elementDataNames )
	{
		StringTokenizer token = new StringTokenizer( elementDataNames, "," );

		try
		{
			while ( token.hasMoreTokens())
			{
				String name = token.nextToken();
				if ( name != null)
				{
					ved.setElementData( name, null);
				}
			}
		}
		catch (ElementException e)
		{
			// this is okay; we'll just continue on
		}
	}
	
}
