package com.lanrenor.server.voiceElement.currency;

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
 * The MBasicCurrency class defines the voice element for capturing currency
 * values from callers. 
 * 
 * Defined within the element are the parts needed to capture a currency,
 * including: audio play back, the field for currency capture, NoInput and
 * NoMatch handling, and help.
 */
public class MBasicCurrency extends VoiceElementBase implements LanrenorElement {

    /**
     * this is the VoiceXML form name for the currency form
     */
    protected static final String FORM_NAME = "currencyForm"; 
    
    /**
     * This name is used only for the form that plays done_audio_group after a value has been
     * accepted.
     */
    protected static final String DONE_FORM_NAME = "currencyDoneForm";
    
	// this is the main VoiceXML field name
	private static final String FIELD_NAME = "currency_capture_fld";
	// this is the name of the field name to store in the scratch space of ED
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	
	/**
	 * This value is used when currency_confidence_level is not configured. It agrees with the 0.40
	 * default advertised in getSettings.
	 */
	private static final String DEFAULT_CONFIDENCE = "0.4";

	// default noinput timeout
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
	
	/*
	 * Users SHALL SEE an lanrenor element "human friendly" name (non API name) Example: "Question"
	 */
	public String getElementName() {
		return "Currency";
	}

	/*
	 * Users SHALL SEE an lanrenor element description Example: Element to ask a yes or no question.
	 */
	public String getDescription() {
		return "The Currency voice element captures a currency amount entered by the caller. Currently, only currency amounts in dollars and cents are supported.";
	}
	
	/*
	 * Users SHALL SEE an lanrenor element display folder name or null
	 */
	public String getDisplayFolderName() {
		return "Commerce";
	}
	
	/*
	 * Users SHALL SEE the possible lanrenor element advanced settings
	 * 
	 * Constructs all the settings in the feature
	 */
	public Setting[] getSettings() throws ElementException {
		// The array positions matter. Index 0 is the setting whose real name the dependencies
		// below and in getAudioGroups refer to, and the defaults are assigned by index. Reordering
		// entries breaks both.
		Setting[] settingArray = new Setting[8];
		settingArray[0] = new Setting(Setting.INPUTMODE);
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		settingArray[2] = new Setting("max_noinput_count", 
				"Currency Max NoInput Count", 
		        "The maximum number of noinput events allowed during currency capture." +
		        " Possible values: int >= 0." +
		        " 0 = infinite noinputs. Default = 3.", 
		        true,
		        true,
		        true,
		        new Integer(0),
		        null);
		settingArray[3] = new Setting("max_nomatch_count", 
				"Currency Max NoMatch Count", 
		        "The maximum number of nomatch events allowed during currency capture." +
		        " Possible values: int >= 0." +
		        " 0 = infinite nomatches. Default = 3.", 
		        true,
		        true,
		        true,
		        new Integer(0),
		        null);
		settingArray[4] = new Setting("currency_confidence_level",
				"Currency Confidence Level",
				"The confidence level threshold to use during currency capture." +
		        " Possible values: decimal (0.0 - 1.0)." +
		        " Default = 0.40. ",
		        true,
		        true,
		        true,
		        new Float(0.0),
		        new Float(1.0));
		settingArray[5] = new Setting("modal",
				"Disable Hotlinks",
				"Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.",
		        true,
		        true,
		        true,
		        Setting.BOOLEAN);
		settingArray[6] = new Setting("secure_logging",
				"Secure Logging",
				"Whether or not to enable logging of potentially sensitive data of the Currency element." +
		        " If set to true, the element's potentially sensitive data will not log. Default = false.",
		        true,
		        true,
		        true,
		        Setting.BOOLEAN);
		settingArray[7] = new Setting("maxnbest",
				"Maxnbest",
				"Specifies the maximum number of speech recognition results that can be generated per voice input." +
		        " Possible values: int >= 1. Default = 1.",
		        true,
		        true,
		        true,
		        Integer.valueOf(1),
		        null);
		
		// Defaults are given as strings. The confidence default "0.40" matches DEFAULT_CONFIDENCE
		// used at runtime.
		settingArray[0].setDefaultValue("both");
		settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("0.40");
        settingArray[5].setDefaultValue("false");
        settingArray[6].setDefaultValue("false");
        settingArray[7].setDefaultValue("1");
        
		// The confidence and maxnbest settings are offered only when setting 0 is "both" or
		// "voice". They have no meaning for keypad-only input.
		Dependency d1 =  
			new Dependency(
				settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 =  
			new Dependency(
				settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		
		Dependency[] depArray1 = {d1, d2};
		settingArray[4].setDependencies(depArray1);
		settingArray[7].setDependencies(depArray1);
				
		return settingArray;
	}
	
	/*
	 * Users SHALL SEE the audio group names in a specific order for navigation
	 */
	public String[] getAudioGroupDisplayOrder() {
		// These names must equal the keys put into the map returned by getAudioGroups.
		String[] displayOrder = new String[2];
		displayOrder[0] = "Currency Capture";
		displayOrder[1] = "End";
		return displayOrder;
	}
	
	/*
	 * Users SHALL SEE the possible lanrenor element audio groups
	 * Returns a hashmap of audio group category names mapped to their AudioGroup[]
	 */
	public HashMap getAudioGroups() throws ElementException {
		HashMap audioGroups = new HashMap(2);
		AudioGroup[] currencyCaptureArray = new AudioGroup[4];
		currencyCaptureArray[0] = new AudioGroup("initial_audio_group",
				"Currency Initial", 
				"This audio group will be played on entry into the voice element.", true, true);
		currencyCaptureArray[1] = new AudioGroup("nomatch_audio_group",
				"Currency NoMatch",
				"This audio group will be played when the caller enters an invalid currency value.", false, false);
		currencyCaptureArray[2] = new AudioGroup("noinput_audio_group",
				"Currency NoInput", 
				"This audio group will be played when the caller does not respond to the " +
				"audio group to enter a currency value.", false, false);
		currencyCaptureArray[3] = new AudioGroup("help_audio_group",
				"Currency Help",
				"This audio group will be played when the caller says 'help' after being prompted to enter a currency value.", 
				false, false);

		audioGroups.put("Currency Capture", currencyCaptureArray);

		AudioGroup[] endArray = new AudioGroup[1];
		endArray[0] = new AudioGroup(AudioGroup.DONE);
		audioGroups.put("End", endArray);
		
		// the help audio group is shown only for the "both" and "voice" input modes
		Setting[] settingArray = getSettings();
		Dependency d1 =  
			new Dependency(
				settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 =  
			new Dependency(
				settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray1 = {d1, d2};
		currencyCaptureArray[3].setDependencies(depArray1);
		
		return audioGroups;
	}

	/*
	 * Users SHALL SEE the possible lanrenor element exit path names.
	 */
	public ExitState[] getExitStates() throws ElementException {
		ExitState[] exitStateArray = new ExitState[3];
		exitStateArray[0] = new ExitState(ExitState.DONE);
		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
		return exitStateArray;
	}



	/*
	 * Users SHALL SEE the possible lanrenor element element data 
	 */
	public ElementData[] getElementData() throws ElementException {
		ElementData[] elementDataArray = new ElementData[2];
		elementDataArray[0] = new ElementData(ElementData.VALUE);
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		return elementDataArray;
	}

	/*
	 * Adds the VXML to capture a recognized utterance as a currency amount 
	 * from a caller.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) 
		throws VException, ElementException {

		VoiceElementConfig config = md.getVoiceElementConfig();

		VPreference pref = md.getPreference();

		/* ********************************************************
		 * Get the data from the callers
		 * ********************************************************/
		String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		// null if we are not coming back from the field
		String currency = null;
		// The scratch field name is stored only at the end of the first pass. A null value
		// therefore means the capture form has not been served yet.
		if (submittedMainFieldName != null) {
			currency = (String)reqParameters.get(submittedMainFieldName);				
		}
		String confidence = (String)reqParameters.get("confidence");
		String completeNBestStr = (String)reqParameters.get("completeNBestStr");
		String elementDataCreated = md.getElementData(md.getCurrentElement(), 
				"element_data_created");
		// An empty string means no element data names have been recorded by an earlier visit.
		if (elementDataCreated == null) {
			elementDataCreated = ""; // this is the default
		}	
		
		/* ********************************************************
		 * Figure out states of the user's progress through the element
		 * ********************************************************/
		// Did they hit the max number of nomatches?
		if (reqParameters.get("maxNoMatch") != null) {
			return "max_nomatch";
		}

		// Did they hit the max number of noinputs?
		if (reqParameters.get("maxNoInput") != null) {
			return "max_noinput";
		}
					
		// ****************************************************************		
		// set the timeout for the field
		VProperty prop = vxml.getProperties(); 
		String timeout =  
			config.getSettingValue("noinput_timeout", md);
		// The timeout property is always written, using the default when the setting is absent.
		if (timeout == null) {
			// use the default timeout
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else {
			// add VoiceXML property tags for the noinput timeout
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);	
		}
		
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		// Secure logging turns off normal logging of the captured value. A masked copy is stored
		// instead.
		if (secureLogging) {
			turnOnLogging = false;
		}
		
		
		// ****************************************************************
		// No value has been submitted yet: build the capture form.
		if (currency == null && completeNBestStr == null) {
						
			// clean up previous elementDataCreated before processing
			if (!"".equals(elementDataCreated)){
				// Element data left from a previous pass through this element is removed. The list
				// is then reset so the stale names are not recorded again.
				VoiceElementUtil.removePriorElementData(md, elementDataCreated);
				// We need to reset element data created after removing the prior data
				elementDataCreated = "";
			}
			
			
			// create a new form
			String inputmode = config.getSettingValue("inputmode", md);
			
			VoiceElementUtil.addConfidenceProperty(vxml, 
				inputmode, config.getSettingValue("currency_confidence_level", md), 
				DEFAULT_CONFIDENCE);
			
			VForm form = VForm.getNew(pref, "start");
		    
		    if (form.getUniqueFormNameFormat() != null) {
		        form.setName(FORM_NAME);
		    } 
            // get the input mode
            VBuiltInField field = null;
            // When inputmode is unset, the recognition setting is used. If that is also unset, the
            // field takes the last branch below.
            if (inputmode == null) {
                // fall back to the recognition setting
                inputmode = config.getSettingValue("recognition", md);
            }
           
            // This variable keeps its initial value for any mode other than dtmf, asr or voice,
            // including null. Only the dtmf case is tested later.
            int inputModeVar = 3;
            
            if ("dtmf".equalsIgnoreCase(inputmode)) {
                inputModeVar = 1;
				field = VBuiltInField.getNew(pref, VBuiltInField.CURRENCY, 
								FIELD_NAME, VBuiltInField.DTMF);
            }
            else if ("asr".equalsIgnoreCase(inputmode) ||
                     "voice".equalsIgnoreCase(inputmode)) {
                inputModeVar = 2;
 				field = VBuiltInField.getNew(pref, VBuiltInField.CURRENCY, 
						FIELD_NAME, VBuiltInField.VOICE);
                        
            }
            else {
				field = VBuiltInField.getNew(pref, VBuiltInField.CURRENCY, 
								FIELD_NAME, VBuiltInField.DTMF_AND_VOICE);
            }
            
        
            boolean modal = 
        		config.getBooleanSettingValue("modal", false, md);
            field.setModal(modal);
			// only add maxnbest for non-dtmf input
			if (inputModeVar != 1) {
				int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
				
				// A non-positive maxnbest is raised to 1. For example, a configured 0 becomes 1.
				if (maxNBest <= 0) {
					maxNBest = 1;
				}
				
				MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop,
						Integer.toString(maxNBest));
				
			}
				

			// ***************************************************************
			// Deal with the audio groups	
			// Add the play count audio group				
			field.setParentFormName(form.getCompleteFormName());
			// The parent form name is set first. The complete field name read here is reused in
			// every VoiceXML expression below, so both must refer to the same form.
			String completeFieldName = field.getCompleteFormItemName();
				
			VoiceElementConfig.AudioGroup initialPrompt 
				= config.getAudioGroup("initial_audio_group", 1);
			
			// When the initial group is missing, the element throws instead of serving a form with
			// no prompt.
			if (initialPrompt != null) {
				// Assign an interaction count to capture the field
				// The interaction count is assigned for the first playing of the initial audio group.
				form.add(
					VoiceElementUtil.getInitialAudioGroupLogBlock(
						pref, null, "initial_audio_group", completeFieldName));
				
				field.setPromptCount(1, initialPrompt.constructAudio(md));
								
				/* nomatch, noinputs, and help
				 */
				// nomatch
				NoMatchPrompt nomatch 
					= new NoMatchPrompt(md, 
							"nomatch_audio_group", 
							"max_nomatch_count", 
							getSubmitURL(),
							3);
				field.add(nomatch.getEvent());
				
				// noinputs
				NoInputPrompt noinput 
					= new NoInputPrompt(md, 
							"noinput_audio_group", 
							"max_noinput_count", 
							getSubmitURL(),
							3);
				field.add(noinput.getEvent());
				
				// help
				List helpPromptList = config.getAudioGroupList("help_audio_group");
				

				// The help event is added only when at least one help audio group is configured.
				if (helpPromptList.size() > 0) {
					HelpPrompt help = new HelpPrompt(md, "help_audio_group");
					field.add(help.getEvent());
				}
				form.add(field);

				// ************************************************************
				// VoiceXML interactionAssignments 
				// ************************************************************
		
				// create the submit as a multi-level assign
				//
				VAction submitAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);
				submitAction.add(VAction.getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
				submitAction.add(VAction.getNew(pref, VAction.VAR, "confidence", completeFieldName + "$.confidence", false));		
				submitAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence completeNBestStr");
				
				// throw nomatch on invalid value
				VAction throwNomatch = VAction.getNew(pref, VAction.ASSIGN, completeFieldName, "undefined", false);
				throwNomatch.add(VAction.THROW, VAction.NOMATCH);
				
				// This interaction assignment logs the utterance
				VAction logAction = VoiceElementUtil.getUtteranceInteractionAssignment(
						completeFieldName + "$.utterance", 
						completeFieldName + "$.inputmode", 
						completeFieldName, 
						completeFieldName + "$.confidence", pref,
						secureLogging);
				// The utterance is logged first, then the nested submit runs, so both happen on a
				// valid value.
				logAction.add(submitAction);
				
				field.add(MiscVoiceElementUtil.getCheckValueIfGroup(
					pref, completeFieldName, throwNomatch, logAction));
		
				vxml.add(form);
				// This records the element data list, which is empty at this point because prior
				// data was just cleared.
				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreated, md);
	
				// if we process the number, we need to capture the field name so that
				// we can get its value
				md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
			}				
			else {
				throw new ElementException("An initial_audio_group is required for " + md.getCurrentElement() + ".");
			}
	
		}
		// ****************************************************************
		// A value was submitted: store it and finish the element
		else {
			
			// The value is upper-cased before parsing so the browser-specific parser sees a
			// consistent case.
			currency = currency.toUpperCase();
			currency = MiscVoiceElementUtil.getParsedCurrencyValue(pref.getBrowserType(), currency);
			
			// The amount is padded to two decimal places. "12" becomes "12.00", "12.5" becomes
			// "12.50", and "12.50" or longer fractions stay as they are.
			int decimalIndex = currency.indexOf('.');
			if (decimalIndex < 0) {
				currency = currency +".00";
			}
			else {
				String afterDecimal = currency.substring(decimalIndex + 1);
				if (afterDecimal.length() == 1) {
					currency = currency + "0";
				}
			}
			
			
			StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
			// The plain value is logged only when secure logging is off. When it is on, "*****" is
			// stored under value_secureLogging.
			md.setElementData("value", currency, 2, turnOnLogging);
			if (secureLogging) {
				md.setElementData("value_secureLogging", "*****", 0, true);
				// Created data names are kept as a comma-separated list. A later visit uses this
				// list to remove them first.
				elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
			}
			md.setElementData("confidence", confidence, 2, true);
			
			md.setElementData("value_confidence", confidence, 2, true);
			elementDataCreatedStrBuff.append("value,confidence,value_confidence");
			
			// log the n-best results when present
			if (completeNBestStr != null) {
				// The n-best results are parsed and logged only when the browser returned them.
				// They follow the same logging flag as the value.
				VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
			}
			
	
			// ****************************************************************
			// Add the done responses
			// ****************************************************************		
			VoiceElementConfig.AudioGroup donePrompt 
				= config.getAudioGroup("done_audio_group", 1);
	
			// The done audio group is optional. Without it no form is added, but the element still
			// exits with "done".
			if (donePrompt != null) {
				VForm form = VForm.getNew(pref, "start");
				
				if (form.getUniqueFormNameFormat() != null) {
					form.setName(DONE_FORM_NAME);
				}
				VBlock block = VBlock.getNew(pref);
				block.add(donePrompt.constructAudio(md));
					
				VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment(
					"done_audio_group", pref);
				action.add(getSubmitURL(), "lanrenor_vxmlLog");
				
				block.add(action);
		
				form.add(block);
				vxml.add(form);
			}
			// The accumulated names are saved so a re-entry into this element can clear them.
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return new String("done");   
			
		}

		// The capture form was added; the element stays active.
		// ****************************************************************
		return null;
	}
}
