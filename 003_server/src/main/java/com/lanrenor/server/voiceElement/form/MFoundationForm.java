/*
 * Builds a VoiceXML form that collects caller input by DTMF, speech or both, and turns the
 * submitted result into element data. The descriptive methods publish this element's settings,
 * audio groups, exit states and element data. addXmlBody works in two passes. When the request has
 * neither a main-field value nor an n-best string, it parses the grammar settings, builds the
 * field with its event handlers and stores the complete field name in scratch data. On the next
 * pass it reads the posted values under that name and records value, confidence, n-best and slot
 * element data. Across passes it keeps a comma-separated list of the element-data names it
 * created, so that a fresh first pass can clear them.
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
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Voice element that collects caller input, in DTMF or speech recognition, as defined by the configured grammars.
 */
public class MFoundationForm extends VoiceElementBase implements LanrenorElement {
    	
    /**
     * Name given to the collection form, applied only when the new VForm reports a unique-name
     * format.
     */
    protected static final String	FORM_NAME = "formMainForm";
    /**
     * Name given to the form that plays the done audio, under the same unique-name-format
     * condition as FORM_NAME.
     */
    protected static final String	DONE_FORM_NAME = "formDoneForm";   
    /**
     * Field name used when the field_name setting is null, empty or equal to this value. The same
     * text is that setting's declared default in getSettings.
     */
    private static final String		DEFAULT_MAIN_FIELD_NAME = "foundation_fld";
    /**
     * Scratch-data key under which the first pass stores the complete field name. The next pass
     * uses it to know which request parameter holds the caller's result.
     */
    private static final String		SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    /**
     * Fallback handed to addConfidenceProperty. It is written as "0.4", while the confidence_level
     * setting advertises a default of "0.40".
     */
    private static final String		DEFAULT_CONFIDENCE = "0.4";
    /**
     * Used for the noinput timeout property when the noinput_timeout setting returns null. It
     * matches the "5s" default declared for that setting.
     */
    private static final String		DEFAULT_NOINPUT_TIMEOUT = "5s";  
    /**
     * Element-data key holding the comma-terminated list of names this element created, for
     * example "collect_noinput_count,value,result,". removePriorElementData consumes this list.
     */
    private static final String		ELEMENT_DATA_CREATED = "element_data_created";
      
    public String getElementName() {
    	return "Form";
    }

    public String getDescription() {
		return 	"This voice element collects input from the user as defined" + NEW_LINE +
				"by DTMF (touchtone) or speech recognition grammars.";
    }
    
    public String getDisplayFolderName() {
        return "Form";
    }

    /**
     * Builds the 17 settings in a fixed order. The index-based default and dependency calls below
     * rely on that order, so inserting a setting means renumbering every later index reference.
     */
    public Setting[] getSettings() throws ElementException {

        Setting[] settingArray = new Setting[17];

        settingArray[0] = new Setting(Setting.INPUTMODE);        
        settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);               
         
        // The two trailing arguments line up with the documented range: 0 and no upper bound here,
        // and 0.0 and 1.0 for confidence_level.
        settingArray[2] = new Setting(
            "max_noinput_count", 
            "Form Max NoInput Count", 
            "The maximum number of noinput events allowed during input capture." + NEW_LINE + 
			"Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", 
			true, 
			true,
			true, 
			new Integer(0), 
			null);
			      
		settingArray[3] = new Setting(
			"max_nomatch_count", 
			"Form Max NoMatch Count", 
			"The maximum number of nomatch events allowed during input capture." + NEW_LINE + 
			"Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", 
			true, 
			true,
			true, 
			new Integer(0), 
			null);      
			       
		settingArray[4] = new Setting(
			"confidence_level", 
			"Form Confidence Level", 
			"The confidence level threshold to use during input capture." + NEW_LINE + 
			"Possible values: decimal (0.0 - 1.0). Default = 0.40. ",
			true, 
			true,
			true, 
			new Float(0.0f), 
			new Float(1.0f));
			
		// addXmlBody reads every value of the grammar and keyword settings with getSettingValues
		// and splits each on ';'. It accepts only the part counts that each syntax string allows.
		settingArray[5] = new Setting(
			"voice_grammar", 
			"Voice Grammar", 
			"External voice grammar. Syntax: [[language-context];[language-code];[weight];[type];]URL",
			false, 
			false,
			true, 
			Setting.STRING);
				      
        settingArray[6] = new Setting(
            "dtmf_grammar", 
            "DTMF Grammar", 
            "External DTMF grammar. Syntax: [[language-context];[language-code];[type];]URL",
            false, 
            false,
            true, 
            Setting.STRING);
                
           
        settingArray[7] = new Setting(
            "voice_keyword", 
            "Voice Keyword", 
            "Inline voice grammar. Syntax: [[language-context];[language-code];[weight];]keyword," + NEW_LINE + 
            "where keyword can optionally be followed by [return value] (including brackets).", 
			false, 
			false,
			true, 
			Setting.STRING);
			
		settingArray[8] = new Setting(
			"dtmf_keypress",
            "DTMF Keypress",
            "Inline DTMF grammar. Syntax: [[language-context];[language-code];]keypress," + NEW_LINE +
			"where keypress can optionally be followed by [return value] (including brackets).",
            false, 
            false,
            true, 
            Setting.STRING);
			
		settingArray[9] = new Setting(
            "help_voice_keyword", 
            "Help Voice Keyword", 
            "Defines a custom inline voice grammar to activate a \"help\" hotlink within the " +
			"current Form element." + NEW_LINE + 
			"Each configuration of this setting adds an option for the link grammar to be matched." +
			NEW_LINE + 
			"The valid format is a string specifying just the utterance. For example - news report", 
            false, 
            false,
            true, 
            Setting.STRING);
                
		settingArray[10] = new Setting(
            "help_dtmf_keypress", 
            "Help DTMF Keypress", 
            "Specifies a custom inline DTMF grammar to activate a \"help\" hotlink within the " +
			"current Form element." + NEW_LINE + 
			"Each configuration of this setting adds an option for the link grammar to be matched." +
			NEW_LINE +
			"The valid format is a character (0-9, #, *) representing just the keypress. For example - #", 
            false, 
            false,
            true, 
            Setting.STRING);
        
		settingArray[11] = new Setting(
			"modal", 
			"Disable Hotlinks", 
			"Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.", 
			true, 
			true,
			true, 
			Setting.BOOLEAN);
			
		settingArray[12] = new Setting(
			"field_name", 
			"Field Name", 
			"Specifies the value to assign to the VXML field name attribute. Default = " + DEFAULT_MAIN_FIELD_NAME + ".", 
			true, 
			true,
			true, 
			Setting.STRING);           
		
        settingArray[13] = new Setting(
            "slot_name", 
            "Field Slot", 
            "Specifies the name to assign to the VXML field slot attribute." + NEW_LINE + 
            "If left unspecified, the field will not have a slot attribute.", 
            false, 
            true,
            true, 
            Setting.STRING);
            
		// Each configured name is compared with the slot names found in an n-best interpretation.
		// A match becomes element data named slot name plus the result number.
		settingArray[14] = new Setting(
            "slot_element_data",      
            "Slot Element Data",
            "Specifies the slot names in the Form grammars for which element data should be created." + NEW_LINE + 
            "This is a repeatable setting so multiple slot names can be specified." + NEW_LINE + 
            "For each slot configured, element data using the same exact configuration" + NEW_LINE + 
            "value will be created to store the value returned by that slot.",
            false, 
            false,
            true, 
            Setting.STRING);
           
        settingArray[15] = new Setting(
			"maxnbest", 
			"Maxnbest", 
			"Specifies the maximum number of speech recognition results that can be generated per voice input." + NEW_LINE +
			"Possible values: int >= 1. Default = 1.",
			true, 
			true,  			
			true,
			new Integer(1), 
			null); 
			            
		settingArray[16] = new Setting(
			"secure_logging", 
			"Secure Logging", 
			"Whether or not to enable logging of potentially sensitive data of the Form element." + NEW_LINE + 
			"If set to true, the element's potentially sensitive data will not log. Default = false.", 
			true, 
			true,
			true, 
			Setting.BOOLEAN);
			
        // Defaults are assigned by index after construction: 0 inputmode, 1 noinput_timeout, 2 and
        // 3 the max counts, 4 confidence, 11 modal, 12 field_name, 15 maxnbest and 16
        // secure_logging.
        settingArray[0].setDefaultValue("both");    
        settingArray[1].setDefaultValue("5s");
        settingArray[2].setDefaultValue("3");
        settingArray[3].setDefaultValue("3");
        settingArray[4].setDefaultValue("0.40");
        settingArray[11].setDefaultValue("false");
        settingArray[12].setDefaultValue("foundation_fld");
		settingArray[15].setDefaultValue("1");
		settingArray[16].setDefaultValue("false");
        
        // d1 (inputmode equals both) appears in both dependency arrays. Every dependent setting is
        // therefore tied to the "both" mode as well as to its own single mode.
        Dependency d1 = new Dependency(
        		settingArray[0].getRealName(),
        		"both",
        		Dependency.EQUAL);
        		
        Dependency d2 = new Dependency(
        		settingArray[0].getRealName(),
        		"voice",
        		Dependency.EQUAL);
        		
		Dependency[] depArray1 = { d1, d2 };  
        
        // Voice grammar, voice keyword, confidence level, help voice keyword and maxnbest are tied
        // to inputmode being both or voice.
        settingArray[5].setDependencies(depArray1);
    	settingArray[7].setDependencies(depArray1);
    	settingArray[4].setDependencies(depArray1);
    	settingArray[9].setDependencies(depArray1);
		settingArray[15].setDependencies(depArray1);
        
        Dependency d3 = new Dependency(
        		settingArray[0].getRealName(),
        		"dtmf",
        		Dependency.EQUAL);
      	
        Dependency[] depArray2 = { d1, d3 };

        // DTMF grammar, DTMF keypress and help DTMF keypress are tied to inputmode being both or
        // dtmf.
        settingArray[6].setDependencies(depArray2);
   	   	settingArray[8].setDependencies(depArray2);         
        settingArray[10].setDependencies(depArray2); 
        
        return settingArray;
    }

    /**
     * These two labels must equal the keys that getAudioGroups puts into its map, or the groups
     * would not line up with the display order.
     */
    public String[] getAudioGroupDisplayOrder() {
        String[] displayOrder = new String[2];

        displayOrder[0] = "Form Data Capture";
        displayOrder[1] = "End";

        return displayOrder;
    }

    /**
     * Returns a map keyed by the labels from getAudioGroupDisplayOrder. "Form Data Capture" holds
     * the four capture groups whose names addXmlBody and the prompt helpers look up, and "End"
     * holds the standard done group.
     */
    public HashMap getAudioGroups() throws ElementException {
        HashMap groups = new HashMap(2);

        AudioGroup[] audioGroupArray = new AudioGroup[4];

        audioGroupArray[0] = new AudioGroup(
				"initial_audio_group",
				"Form Initial",
				"This audio group will be played on entry into the voice element.",
				true,
				true);	
				
		audioGroupArray[1] = new AudioGroup(
				"nomatch_audio_group",
				"Form NoMatch",
				"This audio group will be played when the caller enters an invalid value.",
				false,
				false);	
				
		audioGroupArray[2] = new AudioGroup(
				"noinput_audio_group",
				"Form NoInput",
				"This audio group will be played when the caller does not respond " + 
				"to the prompt to enter a value.",
				false,
				false);	
				
		audioGroupArray[3] = new AudioGroup(
				"help_audio_group",
				"Form Help",
				"This audio group will be played when the caller says 'help' after "
				+ "being prompted to enter a value.",
				false,
				false);	
		
		groups.put("Form Data Capture", audioGroupArray);
		
        AudioGroup[] endArray = new AudioGroup[1];

        endArray[0] = new AudioGroup(AudioGroup.DONE);
        groups.put("End", endArray);

        return groups;
    }
    
    /**
     * These three states correspond to the strings addXmlBody returns: "done", "max_nomatch" and
     * "max_noinput".
     */
    public ExitState[] getExitStates() throws ElementException {
        ExitState[] exitStateArray = new ExitState[3];
              
        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);

        return exitStateArray;
    }
   
    /**
     * Declares three element-data items. addXmlBody also writes result, confidence, counters,
     * per-result n-best entries and slot entries, and tracks their names under
     * ELEMENT_DATA_CREATED.
     */
    public ElementData[] getElementData() throws ElementException {
        ElementData[] elementDataArray = new ElementData[3];
        
        elementDataArray[0] = new ElementData("value", "This element data contains the caller's input.");
        elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementDataArray[2] = new ElementData(
			"nbestLength", 
			"This stores the number of n-best hypotheses generated by the speech engine."
		);
        
        return elementDataArray;
    }

    /**
     * Builds the VoiceXML for this visit and returns an exit-state name, or null after building
     * the collection form on the first pass. reqParameters carries whatever the previous page
     * submitted.
     */
    public String addXmlBody(
	VMain vxml, 
	Hashtable reqParameters, 
	VoiceElementData md) throws VException, ElementException {
          
	VoiceElementConfig config = md.getVoiceElementConfig();
	VPreference pref = md.getPreference();
	
	/*
	 * Get the main field name which was submitted along with the request. 
	 * This is the name which was submitted as the foundation_fld.
	 */
	String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH); 
	
	// Retrieve the foundation_fld data from the request parameters
	String foundationField = null;
	// On the very first visit no scratch name exists yet, so foundationField stays null. The
	// first-pass branch is then taken unless an n-best string was posted.
	if (submittedMainFieldName != null) {
		foundationField = (String)reqParameters.get(submittedMainFieldName);
	}

	// Retrieve the value for completeNBestStr 
	String completeNBestStr = (String) reqParameters.get("completeNBestStr");

	String browserName = pref.getBrowserType();
	
	// For these two browser types, a missing main-field value is taken from the multipleSlotStr
	// parameter. The submit list built on the first pass sends that parameter only for them.
	if ((browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01"))
		&& (foundationField == null)) {
		
		foundationField = (String) reqParameters.get("multipleSlotStr");
	}
	
	// Filled from the VAR action that copies the field's confidence shadow variable into a
	// variable named confidence on the first pass.
	String confidence = (String)reqParameters.get("confidence");
		
	// do property settings here
     
    VProperty prop = vxml.getProperties();
	     
   	// The timeout and browser properties are added on every pass, including the pass that records
   	// the result and may build the done form.
   	String timeout = config.getSettingValue("noinput_timeout", md);
		if (timeout == null) {
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		} else {
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}
	   
    MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);
	
	// collection counters
	VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);
	// Loads the list left by an earlier pass of this element. A null list becomes "" so that
	// counter names can be appended.
	String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);
	if (elementDataCreated == null) {
		elementDataCreated = "";
	}
	
	// Counter values posted back by the nomatch and noinput handlers. Each one present is stored
	// as element data and appended to the created list.
	String collect_noinput_count = 
		(String)reqParameters.get("noinput_count");
	
	String collect_nomatch_count = 
		(String)reqParameters.get("nomatch_count");
	
	// if not null, need to set element data 
	if (collect_noinput_count != null) {
		md.setElementData(
			"collect_noinput_count",
			collect_noinput_count,
			1,
			true);
		
		elementDataCreated += "collect_noinput_count" + ",";
	}
	
	if (collect_nomatch_count != null) {
		md.setElementData(
			"collect_nomatch_count",
			collect_nomatch_count,
			1,
			true);
			
		elementDataCreated += "collect_nomatch_count" + ",";
	}
	
        // The max-count exits are checked before anything else is built, and maxNoMatch wins if
        // both are posted. The created list is saved first, so a later first pass can still remove
        // the counter element data.
        if (reqParameters.get("maxNoMatch") != null) {
	    md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);    
            return "max_nomatch";
    	} 
	else if (reqParameters.get("maxNoInput") != null) {
	    md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);    
            return "max_noinput";
    	}
  
    	// setting for secure  logging
    	boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
    	// turnOnLogging is the inverse of secure_logging. It is passed as the logging flag for
    	// value, result, utterances, interpretations and slot element data.
    	boolean turnOnLogging = true;
    	
    	if (secureLogging) {
    		turnOnLogging = false;
    	}
	
	/*
	 * If both foundationField and completeNBestStr are null, nothing was collected yet:
	 * this is the initial pass to this method, and therefore the dialog needs to be created.
	 */
	if ((foundationField == null) && (completeNBestStr == null)) { 
		/*
		 * remove any element data which was created
		 * this will reset the voice element
		 */
		if ((elementDataCreated != null) && (!elementDataCreated.equals(""))) {
			// remove element data
			removePriorElementData(md, elementDataCreated);
			// Reset so that the list saved at the end of this pass holds only what this visit
			// creates.
			elementDataCreated = "";
		}
	
		VForm form = VForm.getNew(pref, "start");
		
		if (form.getUniqueFormNameFormat() != null) {
        		form.setName(FORM_NAME); 
		}
        
		VBuiltInField field = null;
		
		// inputmode decides both the inputmodes property and the field mode. Any value other than
		// dtmf, voice or asr, including null, falls through to dtmf plus voice, with inputModeVar
		// 3.
		String inputmode = config.getSettingValue("inputmode", md);
		VProperty property = null;
		
		// Declaring inputModeVar and setting it to 3 for the default inputmode (both). 
		int inputModeVar = 3;
		
		// The confidence property is added before the mode branch, using DEFAULT_CONFIDENCE when
		// confidence_level gives no usable value.
		VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("confidence_level", md), DEFAULT_CONFIDENCE);
		
		if ("dtmf".equalsIgnoreCase(inputmode)) {
			property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf");
			field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF);
			// Since input mode is only DTMF use inputModeVar as 1.
			inputModeVar = 1 ;
		} else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode)) {
			property = VProperty.getNew(pref, VProperty.INPUT_MODES, "voice");
			field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);
			// Since input mode is only voice use inputModeVar as 2.
			inputModeVar = 2;
		} else {
			property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf voice");
			field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);
			// Since input mode is both use inputModeVar as 3.
			inputModeVar = 3;
		}
		
		// determine what name to give the field:
		// either the configured setting, or the default
		String myFieldName = config.getSettingValue("field_name", md);
		
		// A custom name also clears the field's unique item-name format. A null, empty or default
		// name keeps DEFAULT_MAIN_FIELD_NAME and leaves that format as it is.
		if ((myFieldName != null) && (!"".equals(myFieldName)) && (!DEFAULT_MAIN_FIELD_NAME.equals(myFieldName))) {
			field.setName(myFieldName);
			field.setUniqueFormItemNameFormat(null);
		} else {
			field.setName(DEFAULT_MAIN_FIELD_NAME);
		}
		
		// The parent form name is set first. The complete name read afterwards feeds the
		// shadow-variable expressions, the slot fallback and the scratch key, so all three share
		// one name.
		field.setParentFormName(form.getCompleteFormName());
		String completeFieldName = field.getCompleteFormItemName();
		
		boolean addHelpLinkGrammars = false;
		
		// The help link grammar is only attached when at least one help keyword or help keypress
		// value exists. The link then throws a "help" event from this field.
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
			
		// modal is read from the Disable Hotlinks setting and defaults to false when unset.
		boolean modal = config.getBooleanSettingValue("modal", false, md);
		
		field.setModal(modal);
		
		// Setting maxnbest. inputMode should not be dtmf. 
		if (inputModeVar != 1) {
			int maxNBest = config.getIntSettingValue("maxnbest",md);
			
			// if maxNBest is not positive, set it to the default 1
			if(maxNBest <= 0){
				maxNBest = 1;
			}
			MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
		}
		
		// The inputmodes property chosen above goes on the form. The timeout and browser
		// properties were added to the document properties earlier.
		form.setProperties(property);
		
		/*
		 * Voice grammar. Others can also be there besides just one. 
		 */
		String[] asr = config.getSettingValues("voice_grammar", md);
		
		// Falls back to the asr_grammar setting when voice_grammar has no values. asr_keyword
		// plays the same role for voice_keyword further down.
		if (asr == null) {
			asr = config.getSettingValues("asr_grammar", md);
		}
        
		/*
		 * DTMF grammar 
		 */
		String[] dtmf = config.getSettingValues("dtmf_grammar", md);
	    	
		
		/*
		 * Get inline setting values.
		 */
		String[] asrTemp = config.getSettingValues("voice_keyword", md);
		
		if (asrTemp == null) {
			asrTemp = config.getSettingValues("asr_keyword", md);
		}
		
		String asrInline[] = null;
		String asrValue[] = null;
		String asrWeight[] = null;
		String asrLang1[] = null;
		String asrLang2[] = null;
			
		// There are settings to process. Process them and put add them into the string arrays.
		if (asrTemp != null) {
			// Five parallel arrays sized like asrTemp. Entry i of each array describes setting
			// value i.
			int arrayLen = asrTemp.length;
			asrInline = new String[arrayLen];
			asrValue = new String[arrayLen];
			asrWeight = new String[arrayLen];
			asrLang1 = new String[arrayLen];
			asrLang2 = new String[arrayLen];
				
			// Parse each setting value
			for (int i = 0; i < arrayLen; i++) {
				// The accepted part counts are: 1 = keyword, 2 = weight;keyword, 4 =
				// context;code;weight;keyword. Three or more than four parts throw. For example,
				// "ctx;code;0.5;yes [Y]" gives lang1 "ctx", lang2 "code", weight "0.5" and keyword
				// "yes [Y]". Because split drops trailing empty strings, "yes;" counts as one
				// part.
				String str = asrTemp[i].trim();
				
				// Split the string to get its parts (lang1;lang2;weight;keyword)
				String[] parts = str.split(";");
				
				// reset these variables before processing parts: lang1, lang2, weight, keyword 
				String lang1Part = null;
				String lang2Part = null;
				String weightPart = null;
				String keywordPart = null;
				
				// Set the parts properly according to number of elements in it 
				if (parts.length == 1) {
					keywordPart = trim(parts[0]);
				} else if (parts.length == 2) {
					keywordPart = trim(parts[1]);
					weightPart = trim(parts[0]);
				} else if (parts.length == 4) {
					keywordPart = trim(parts[3]);
					weightPart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				}  else {
					throw new ElementException("The \"Voice Keyword\" setting for " 
						+ md.getCurrentElement() + " should be configured in the format " 
						+  "\"[[language-context];[language-code];[weight];]keyword\", "
						+ "where keyword can optionally be followed by [return value] " 
						+ "(including brackets)."); 
				}
				// The text inside the first brackets becomes the return value, and the text before
				// '[' becomes the spoken keyword. So "yes [Y]" gives inline "yes" and value "Y".
				// Without brackets, both are the whole keyword.
				int startIndex = keywordPart.indexOf('[');
				int endIndex = keywordPart.indexOf(']');	
				// separate the return value and the keyword
				if ((startIndex >= 0) && (endIndex >= 0)) {
					asrValue[i] = keywordPart.substring(startIndex + 1, endIndex).trim();
					asrInline[i] = keywordPart.substring(0, startIndex).trim();
				} else {
					asrValue[i] = keywordPart;
					asrInline[i] = keywordPart;
				} 
				
				// if the weight part parsed isn't null, check for incorrect value.
				if (weightPart != null) {
					// The weight is only validated here and kept as text. A non-numeric weight
					// such as "high" aborts the pass with an ElementException.
					try {
						Float.parseFloat(weightPart);
						asrWeight[i] = weightPart;
					} catch(NumberFormatException ne) {
						throw new ElementException("\"Grammar Weight\" for a \"Voice Keyword\" " +
							"setting should be a float value for " + md.getCurrentElement() + 
							" voice element.");
					}
				}
			
				asrLang1[i] = lang1Part;
				asrLang2[i] = lang2Part;
			}
		}
		
		
		/*
		 * Get dtmf_keypress settings
		 */
		String[] dtmfTemp = config.getSettingValues("dtmf_keypress", md);
		String dtmfInline[] = null;
		String dtmfValue[] = null;
		String dtmfLang1[] = null;
		String dtmfLang2[] = null;
			
		if (dtmfTemp != null) {
			int arrayLen = dtmfTemp.length;
			dtmfInline = new String[arrayLen];
			dtmfValue = new String[arrayLen];
			dtmfLang1 = new String[arrayLen];
			dtmfLang2 = new String[arrayLen];
				
			// Parse each setting value
			for (int i = 0; i < arrayLen; i++) {
				// The accepted part counts are: 1 = keypress and 3 = context;code;keypress; two or
				// more than three parts throw. For example, "ctx;code;1 [one]" gives keypress
				// inline "1" and value "one".
				String str = dtmfTemp[i].trim();
				
				// Split the string to get its parts (lang1;lang2;keypress)
				String[] parts = str.split(";");
				
				// reset these variables before processing 
				String lang1Part = null;
				String lang2Part = null;
				String keypressPart = null;
				
				// Set the parts properly according to number of elements in it 
				if (parts.length == 1) {
					keypressPart = trim(parts[0]);
				} else if (parts.length == 3) {
					keypressPart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				}  else {
					throw new ElementException("The \"DTMF Keypress\" setting for " 
						+ md.getCurrentElement() + " should be configured in the format " 
						+  "\"[[language-context];[language-code];]keypress\", "
						+ "where keypress can optionally be followed by [return value] " 
						+ "(including brackets)."); 
				}
				int startIndex = keypressPart.indexOf('[');
				int endIndex = keypressPart.indexOf(']');	
				// separate the return value and the keypress
				if ((startIndex >= 0) && (endIndex >= 0)) {
					dtmfValue[i] = keypressPart.substring(startIndex + 1, endIndex).trim();
					dtmfInline[i] = keypressPart.substring(0, startIndex).trim();
				} else {
					dtmfValue[i] = keypressPart;
					dtmfInline[i] = keypressPart;
				} 
				dtmfLang1[i] = lang1Part;
				dtmfLang2[i] = lang2Part;
			}
		}

		// Main grammar object for the inline grammars
		VGrammar gram = VGrammar.getNew(pref);
		if (md.getDocumentLanguage() != null) {
			gram.setLanguage(md.getDocumentLanguage());
		}
		
		boolean hasInlineGrammar = false;
		boolean hasExternalGrammar = false;
			
		/*
		 * If Slot is used, use that. Otherwise, default.
		 */
		String slot = config.getSettingValue("slot_name", md);
		// When a slot is configured, createFieldArray gives every inline entry the slot name;
		// otherwise each entry gets the complete field name.
		String arrayParam = completeFieldName; 
		if (slot != null) {
			arrayParam = slot;
		}
	
		boolean setWeightArray = false;

		/*
		 * If settings are present, set them into the Grammar object.
		 * Only entries whose language-context matches the current language are used.
		 */
    	if (asrInline != null) {			
			// To set appropriate grammar values to the current lang only.
			int count = 0;
			// Two passes are made over the entries. The first counts the entries that pass
			// hasSameLanguage to size the arrays exactly, and the second copies them in order.
			// With three entries of which the first and third pass, the arrays have length 2 and
			// hold entries 0 and 2.
			for (int k = 0; k < asrInline.length; k++) {
				if (hasSameLanguage(vxml, asrLang1[k])) {
					count++;
				}
			}
			
			String[] theAsrInline = new String[count];
			String[] theAsrValue = new String[count];
			String[] theAsrWeight = new String[count];
			String[] theAsrLang2 = new String[count];
			
			int index = 0;
			for (int k = 0; k < asrInline.length; k++) {
				if (hasSameLanguage(vxml, asrLang1[k])) {		
					theAsrInline[index] = asrInline[k];
					theAsrValue[index] = asrValue[k];
					theAsrWeight[index] = asrWeight[k];	
					
					// A weight on any kept entry switches to the overload that takes the weight
					// array. Kept entries without a weight stay null in that array.
					if (asrWeight[k] != null) {
						setWeightArray = true;					
					}			
					theAsrLang2[index] = asrLang2[k];
					index++;
				}
			}	
			
			// When no entry matched the language, nothing is added and hasInlineGrammar stays
			// false.
			if (theAsrInline.length > 0) {
				if (setWeightArray) {
					gram.setSpeechInline(theAsrInline, createFieldArray(arrayParam, theAsrInline.length), theAsrValue, theAsrWeight, theAsrLang2);
				} else {
					gram.setSpeechInline(theAsrInline, createFieldArray(arrayParam, theAsrInline.length), theAsrValue, theAsrLang2);
				}
				hasInlineGrammar = true;	
			}
        }	
        
		// The same count-then-copy language filter is applied to DTMF keypresses, without weights.
		if (dtmfInline != null) {
			// To set appropriate grammar values to the current lang only.
			int count = 0;
			for (int k = 0; k < dtmfInline.length; k++) {
				if (hasSameLanguage(vxml, dtmfLang1[k])) {
					count++;				
				}
			}
			
			String[] theDtmfInline = new String[count];
			String[] theDtmfValue = new String[count];
			String[] theDtmfLang2 = new String[count];
			
			int index = 0;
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
		
		/*
		 * Voice grammar. Others can also be there besides just one. 
		 */
		if (asr != null) {
			for (int i = 0; i < asr.length; i++) {
			
				// Each external voice URL becomes its own grammar object. It is attached to the
				// field only when its language-context passes hasSameLanguage; otherwise it is
				// built and then dropped.
				VGrammar gram2 = VGrammar.getNew(pref);	
				
				if (md.getDocumentLanguage() != null) {
					gram2.setLanguage(md.getDocumentLanguage());
				}
				
				String externalVoiceGrammar = asr[i].trim();
				
				/* reset these variables */
				String[] parts = externalVoiceGrammar.split(";");		
				String lang1Part = null;
				String lang2Part = null;			
				String weightPart = null;
				String typePart = null;
				String urlPart = null;
				
				// The accepted part counts are: 1 = URL, 3 = weight;type;URL, 5 =
				// context;code;weight;type;URL. Two or four parts throw. For example,
				// "0.7;T;g.grxml" gives weight 0.7, type "T" and URL "g.grxml".
				if (parts.length == 1) {
					urlPart = trim(parts[0]);
				} else if (parts.length == 3) {
					urlPart = trim(parts[2]);
					typePart = trim(parts[1]);
					weightPart = trim(parts[0]);
				} else if (parts.length == 5) {
					urlPart = trim(parts[4]);
					typePart = trim(parts[3]);
					weightPart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				} else {
					throw new ElementException("The \"Voice Grammar\" " +
						"setting for " + md.getCurrentElement() + " should be configured in " +
						"the format \"[[language-context];[language-code];[weight];[type];]URL\".");
				}
				
				// Set all required parts
				if (urlPart != null) {
					gram2.setSpeechSource(urlPart);
				} else {
					throw new ElementException("The URL for a \"Voice Grammar\" setting for the element " 
						+ md.getCurrentElement() + " is missing.");
				}

				if (typePart != null) {
					gram2.setMediaType(typePart);
				}
				
				/*
				 * Check if any incorrect value other than float is set for the "Grammar Weight".
				 * If any, an ElementException is thrown.
				*/
				if (weightPart != null) {
					try {
						// Unlike inline keyword weights, this weight is parsed and set on the
						// grammar as a float.
						float floatWeight = Float.parseFloat(weightPart);
						gram2.setWeight(floatWeight);
					} catch(NumberFormatException ne) {
						throw new ElementException("\"Grammar Weight\" for a  \"Voice Grammar\" " +
							"setting should be a float value for " + md.getCurrentElement() + 
							" voice element.");
					}
				}
				
				// The language-code part is set after the document language, so a configured code
				// is the last language set on this grammar.
				gram2.setLanguage(lang2Part);
				
				if (hasSameLanguage(vxml, lang1Part)) {
					// Set the external grammar
					field.setGrammar(gram2);
					hasExternalGrammar = true;
				}
			}
        }
        
		/*
         	 * DTMF grammar 
		 */
		if (dtmf != null) {
			for (int j = 0; j < dtmf.length; j++) {
				VGrammar gram3 = VGrammar.getNew(pref);	
				
				if (md.getDocumentLanguage() != null) {
					gram3.setLanguage(md.getDocumentLanguage());
				}
				
				// The browser's default DTMF media type is applied first, so a type part from the
				// setting, set later, takes its place.
				MiscVoiceElementUtil.setDefaultMimeTypeForExternalDtmfGrammars(pref.getBrowserType(), gram3);
				
				String externalDtmfGrammar = dtmf[j].trim();
				
				/* reset these variables */
				String[] parts = externalDtmfGrammar.split(";");		
				String lang1Part = null;
				String lang2Part = null;			
				String typePart = null;
				String urlPart = null;
				
				// The accepted part counts are: 1 = URL, 2 = type;URL, 4 = context;code;type;URL.
				// Three or more than four parts throw.
				if (parts.length == 1) {
					urlPart = trim(parts[0]);
				} else if (parts.length == 2) {
					urlPart = trim(parts[1]);
					typePart = trim(parts[0]);
				} else if (parts.length == 4) {
					urlPart = trim(parts[3]);
					typePart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				} else {
					throw new ElementException("The \"DTMF Grammar\" " +
						"setting for " + md.getCurrentElement() + " should be configured in " +
						"the format \"[[language-context];[language-code];[type];]URL\".");
				}
				
				// Set all required parts
				if (urlPart != null) {
					gram3.setDtmfSource(urlPart);
				} else {
					throw new ElementException("The URL for a \"DTMF Grammar\" setting for the element " 
						+ md.getCurrentElement() + " is missing.");
				}

				if (typePart != null) {
					gram3.setMediaType(typePart);
				}
				
				gram3.setLanguage(lang2Part);
				
				if (hasSameLanguage(vxml, lang1Part)) {
					// Set the external grammar
					field.setGrammar(gram3);
					hasExternalGrammar = true;
				}			
			}
        }
        
		// Fails when neither inline nor external grammars passed the language filter, even if
		// grammars are configured for other languages.
		if (!hasInlineGrammar && !hasExternalGrammar) {
			throw new ElementException("At least one grammar setting should be configured for " 
				+ md.getCurrentElement() + " voice element per language.");
		}
				
		// Set the slot attribute for the field (if exists)
		if (slot != null) {
		   	field.setSlot(slot);
		}
	    
		/*
		 * set the inline grammar for the field, if there is at least one inline entry
	    	 */
		if (hasInlineGrammar) {
			// The browser-specific slot handling is applied to the inline grammar with arrayParam
			// before the grammar is attached to the field.
			MiscVoiceElementUtil.setFoundationFormBuiltInFieldSlot(pref.getBrowserType(), gram, arrayParam);
			field.setGrammar(gram);
		}
      
		// A null initial_audio_group makes the first pass end with the ElementException in the
		// else branch below, after all grammar parsing has been done.
		VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
      
		if (initialPrompt != null) {
			field.setPromptCount(1, initialPrompt.constructAudio(md));
			
			// The nomatch and noinput handlers each use their audio group, their max count setting
			// and the submit URL. The 3 matches the "Default = 3" stated in the count settings.
			NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(
				md,
				"nomatch_audio_group",
				"max_nomatch_count",
				getSubmitURL(),
				3);
			
			field.add(nomatch.getEvent());  
				
			NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(
				md,
				"noinput_audio_group",
				"max_noinput_count",
				getSubmitURL(),
				3);
			
			field.add(noinput.getEvent());
			
			// The help event handler is added only when help_audio_group has entries. The help
			// link grammar can exist without it.
			List helpPromptList = config.getAudioGroupList("help_audio_group");
			
			if (helpPromptList.size() > 0) {	
				HelpPrompt help = new HelpPrompt(md, "help_audio_group");
				
				field.add(help.getEvent());
			}
			
			// Declares completeNBestStr, and multipleSlotStr for the two browser types, as empty
			// variables, so the submit below always has them to send.
			VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);
			
			if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
				finalAction.add(VAction.getNew(pref, VAction.VAR, "multipleSlotStr", "", true));
			}
      
			// Builds an assignment from the field's utterance, inputmode, value and confidence
			// shadow variables, which are derived from completeFieldName. secureLogging is passed
			// along with them.
			finalAction.add(VoiceElementUtil.getUtteranceInteractionAssignment(
							completeFieldName + "$.utterance", 
							completeFieldName + "$.inputmode", 
							completeFieldName, 
							completeFieldName + "$.confidence", 
							pref, 
							secureLogging));
			
			finalAction.add(VAction.getNew(
								pref, 
								VAction.SCRIPT, 
								MiscVoiceElementUtil.getFormScript(pref.getBrowserType())));
          
			
			// Copies the field's confidence into a variable named confidence, which the next pass
			// reads from reqParameters.
			finalAction.add(VAction.getNew(
            	pref, 
                VAction.VAR, 
                "confidence", 
                completeFieldName + "$.confidence", 
                false));
                	
            // The submitted names must match the keys the next pass reads from reqParameters.
            // multipleSlotStr is sent only for the two browser types that use the fallback near
            // the top.
            if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
				finalAction.add(
					getSubmitURL(),
					"lanrenor_vxmlLog completeNBestStr multipleSlotStr confidence noinput_count nomatch_count");	
        	} else {		
             	finalAction.add(
					getSubmitURL(),
					"lanrenor_vxmlLog completeNBestStr confidence noinput_count nomatch_count");
         	}
					
			field.add(finalAction);
			
			// The initial audio log block is added to the form before the field, so it comes first
			// in the form.
			form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
							
			form.add(field);
				
			vxml.add(form);
         
			// Saves the created list, possibly empty, and the complete field name. The next pass
			// uses the scratch name to find the caller's result among the request parameters.
			md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
			
			md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
			
			// Returning null means the collection form was built and no exit state has been
			// reached yet.
			return null;		
		} else {
			throw new ElementException("The initial_audio_group is required for " 
				+ md.getCurrentElement() + ".");
		}
	}
	
	// The buffer starts with any counter names recorded above, then gains every name set during
	// this result pass.
	StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
	
	/*
	 * Set element data for the collected result
	 */
	md.setElementData("value", foundationField, 0, turnOnLogging);
	// With secure logging, the real value is stored with logging off and a "*****" companion is
	// stored with logging on. result follows the same pattern.
	if (secureLogging) {
			 md.setElementData("value_secureLogging", "*****", 0, true);
	}
	md.setElementData("result", foundationField, 0, turnOnLogging); 
	if (secureLogging) {
			 md.setElementData("result_secureLogging", "*****", 0, true);
	}
	// confidence and value_confidence both hold the posted confidence, unmasked even under secure
	// logging.
	md.setElementData("confidence", confidence, 2, true); // no need for secure logging.
	md.setElementData("value_confidence", confidence, 2, true);
	
	// The names appended here must match the element data set above, because
	// removePriorElementData clears exactly these names on a later first pass.
	elementDataCreatedStrBuff.append("value,result,confidence,value_confidence,");
	if (secureLogging) {
			elementDataCreatedStrBuff.append("value").append("_secureLogging");
			elementDataCreatedStrBuff.append(",result").append("_secureLogging");
			elementDataCreatedStrBuff.append(",");
	}
	
	if (completeNBestStr != null) { 
		// These are the slot names to look for in each result's interpretation. A null value means
		// no slot element data is created.
		String[] slots = config.getSettingValues("slot_element_data", md);
		
		/*
		 * Set element data for every n-best result and for every
		 * configured slot found in its interpretation.
		 */
		
		boolean isMultipleSlots = false;
		ArrayList slotArrayList = null;
		
		// StringTokenizer treats each character of "|||" as a delimiter and skips empty tokens, so
		// any run of '|' separates results; "^^^" likewise splits fields on '^'. Each result must
		// give four fields, in the order confidence, utterance, inputmode, interpretation.
		StringTokenizer st = new StringTokenizer(completeNBestStr, "|||");
		// i is the 1-based result number appended to each element-data name, as in nbestUtterance1
		// and nbestUtterance2.
		int i = 1;
		while (st.hasMoreElements()) {
			/* set all the values */
			slotArrayList = new ArrayList();
			int alSize = 0; // size of slotArrayList 
			
			/* 
			 * copying from string array to array list to be used...
			 * so that it's easier to remove from the arraylist
			 */
			if (slots != null) {
				// The configured slot list is copied afresh for every result, so each result can
				// match each configured slot once.
				isMultipleSlots = true;
				for (int k = 0; k < slots.length; k++) {
					slotArrayList.add(slots[k]);
				}
				alSize = slotArrayList.size();
			}
			
			String tokens = st.nextToken();
			StringTokenizer subST = new StringTokenizer(tokens, "^^^");
			md.setElementData("nbestConfidence"+i, subST.nextToken(),  0, true);
			md.setElementData("nbestUtterance"+i, subST.nextToken(), 0, turnOnLogging); 
			if (secureLogging) {
			 md.setElementData("nbestUtterance" + i + "_secureLogging", "*****", 0, true);
			}
			md.setElementData("nbestInputmode"+i, subST.nextToken(), 0, true);
			String interpretation = subST.nextToken();
			md.setElementData("nbestInterpretation"+i, interpretation, 0, turnOnLogging);			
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

			/* check to see there is a slot */
			StringTokenizer slotTK = new StringTokenizer(interpretation, "+");
			// Slots are read only when the interpretation contains '+'. Tokens are split on '+',
			// and each has the form name:value. With slots {city}, "city:Paris+zip:75" in result 1
			// sets city1 to "Paris", and zip is ignored. An interpretation with no '+' yields no
			// slot data.
			int indexOfPlus = interpretation.indexOf("+");
			
			if (isMultipleSlots && (indexOfPlus > -1)) {
				// got at least one slot here
				while(slotTK.hasMoreElements()) {
					alSize = slotArrayList.size();
					String slotStr = slotTK.nextToken();
					int indexOfColon = slotStr.indexOf(":");
					String slotName = slotStr.substring(0, indexOfColon);
					String slotValue = slotStr.substring(indexOfColon+1);
					
					// set element data accordingly
					for (int y = 0; y < alSize; y++) {
						if (slotName.equals(slotArrayList.get(y))) {
							md.setElementData(slotName+i, slotValue, 0, turnOnLogging);
							
							elementDataCreatedStrBuff.append(slotName).append(i).append(",");	
							if (secureLogging) {
									 md.setElementData(slotName + i + "_secureLogging", "*****", 0, true);
									 elementDataCreatedStrBuff.append(slotName).append(i).append("_secureLogging").append(",");
							}
							
							// Removing the matched name means a later token with the same slot
							// name in this result is not stored again. The break is needed because
							// the list has shrunk below alSize.
							slotArrayList.remove(y); 
							break;
						}
					}
				}
			}
			i++;
		}
		/* i was incremented past the last result, thus i-1 */
		md.setElementData("nbestLength", Integer.toString(i-1), 1, true);
		elementDataCreatedStrBuff.append("nbestLength").append(",");
	}
	
	elementDataCreated = elementDataCreatedStrBuff.toString();
	
    // The list is saved whether or not done audio is configured, so a later first pass can clear
    // everything set here.
    md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);


    
	// The done audio group is optional. When it is present, a separate form with one block plays
	// it and submits only the log variable.
	VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
    
    if (donePrompt != null) {
        VForm form = VForm.getNew(pref, "start");
        
        if (form.getUniqueFormNameFormat() != null) {
        		form.setName(DONE_FORM_NAME); 
        }
        
		VBlock block = VBlock.getNew(pref);
    	
        block.add(donePrompt.constructAudio(md));
		
		VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment(
                                     "done_audio_group", 
                                     pref);
        
        action.add(getSubmitURL(), "lanrenor_vxmlLog");
	    
		block.add(action);
	
		/*
		 * Add the block to the form and add the form to VXML.
		 * The form has a single block that plays the done audio and submits.
		 */
        form.add(block);
        vxml.add(form);
    }

    // "done" is returned whether or not the done form was added.
    return new String("done");
  }
  
  /**
   * Returns length copies of arrayParam, so ("city", 3) gives {"city", "city", "city"}. This gives
   * each inline entry the same field or slot name.
   */
  private String[] createFieldArray(String arrayParam, int length) {
	String[] result = new String[length];
	for (int i = 0; i < length; i++) {
		result[i] = arrayParam;
	}
	return result;
  }
  
  
  /**
   * Clears each comma-separated name by setting it to null; the trailing comma produces no empty
   * token. The try surrounds the whole loop, so an ElementException on one name also skips every
   * name after it.
   */
  protected void removePriorElementData(VoiceElementData ved, String elementDataNames) {  
	StringTokenizer token = new StringTokenizer(elementDataNames, ",");
	try {
        while (token.hasMoreTokens()) {                    
            String name = token.nextToken();
            if (name != null) {
            	ved.setElementData(name, null);
            }                    
        }
	} catch (ElementException ignore) {
			
        }
  }
  
}
