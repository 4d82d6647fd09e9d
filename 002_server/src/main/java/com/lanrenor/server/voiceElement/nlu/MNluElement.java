package com.lanrenor.server.voiceElement.nlu;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.core.voicebrowser.VGrammarDialogFlowV21;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.dialogFlow.MDialogFlowUtil;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

/**
 * Element that collects the natural language user input,
 * stream it to CCAI services and returns response.
 *
 */
public class MNluElement extends VoiceElementBase implements LanrenorElement {
	
	protected static final String FORM_NAME = "formMainForm";
	private static final String SHARED_VARIABLE_NAME = "dialogflow";
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	private static final String ELEMENT_DATA_CREATED = "element_data_created";
	
	// Default message to be played at start
	private static final String DEFAULT_INITIATION_TEXT = "Hello";
	public static final String IS_FIRST_TIME = "IS_FIRST_TIME";
	
	/**
     * Get the display folder name
     * Element palette folder name where this element is categorized in.
     */
	public String getDisplayFolderName() {
		return "Virtual Agent";
	}
	 /**
     * Get tooltip description of this voice element
     * Element tooltip text description displayed in the design palette.
     */
	public String getDescription() {
		return "The voice element collects the natural language user input" + NEW_LINE +
                        " and stream it to CCAI services and returns response.";
	}
	
	 /**
     * Get the logical name of this voice element
     * Element name used in code generation and data mapping.
     */
	public String getElementName() {
		return "VirtualAgentVoice";
	}
	
	/**
     * Get the icon image name of this voice element
     */
	public String getIcon() {
		return "Dialogflow";
	}
	
	/**
     * Get list of possible variable names that can be mapped to database
     * 
     * @return ElementData[]  
     * @exception ElementException Thrown if there is an error in the plug-in implementation.
     */
	public ElementData[] getElementData() throws ElementException {
		 // The array size must match the number of entries. Every name here is written by
		 // addXmlBody, but error_message is written without being listed.
		 ElementData[] elementDataArray = new ElementData[10];
		 elementDataArray[0] = new ElementData("fulfillment_text", "Automated agent response from CCAI.");
		 elementDataArray[1] = new ElementData("json", "contains raw json response from CCAI.");
		 elementDataArray[2] = new ElementData("end_session", "Value true indicates end of session from CCAI.");
		 elementDataArray[3] = new ElementData("agent_handoff", "Value true Indicates agent handoff from CCAI.");
		 elementDataArray[4] = new ElementData("intent", "Caller Intent.");
		 elementDataArray[5] = new ElementData("parameters", "Intent parameters");
		 elementDataArray[6] = new ElementData("confidence", "The intent detection confidence. Values range from 0.0 (completely uncertain) to 1.0 (completely certain)");
		 elementDataArray[7] = new ElementData("input_type", "type of the input DTMF or voice");
		 elementDataArray[8] = new ElementData("error_code", "Error code from CCAI");
		 elementDataArray[9] = new ElementData("query_text", "Caller Input in text");
		return elementDataArray;
	}
	   
	/**
	 * Add VXML for this voice element
	 * The voice and data information for this element is contained in the VoiceElementData object
	 * @param vxml 
	 * @param reqParameters
	 * @param md
	 * @return exit state label or null
	 * @throws VException 
	 * @throws ElementException
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {		
		
		VoiceElementConfig config = md.getVoiceElementConfig();				
		VPreference pref = md.getPreference();	
		
		md.getControllerData().countDfLicense();
		
		// FORM START/FIELD COLLECTION
		//
		String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);	
		String foundationField = null;		
		if (submittedMainFieldName != null) {
			foundationField = (String)reqParameters.get(submittedMainFieldName);
		}
		// The field name is the current element name plus "_fld". The same name is used for the
		// field built below and for the request parameter read back on the next pass, so both must
		// stay in step.
		String dfResponseFiledName = md.getCurrentVoiceElement().concat("_fld");
		String completeNBestStr = (String)reqParameters.get("completeNBestStr");
		String dfResponseField = (String)reqParameters.get(dfResponseFiledName);
		String browserName = pref.getBrowserType();
		VProperty prop = vxml.getProperties();
		MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);
		// Declare the noinput/nomatch counter variables
		VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);
		String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);
		if(elementDataCreated == null) {
			elementDataCreated = "";
		}
		
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging) {
			turnOnLogging = false;
		}
		// No response submitted yet: build the collection form
		if(StringUtils.isBlank(dfResponseField) && StringUtils.isBlank(completeNBestStr))
		{
			// Remove if there is any prior element data for this voice element in this session.
			if(elementDataCreated != null && !elementDataCreated.equals("")) {
				// Element data left by an earlier visit to this element is cleared before a new
				// form is built. The tracking value is then reset to empty, so the stored value
				// written at the end of this branch is always empty.
				VoiceElementUtil.removePriorElementData(md, elementDataCreated);
				elementDataCreated = "";
			}
			
			// Form Start
			VForm form = VForm.getNew(pref, "start");	

			// The fixed name is applied only when the preference defines a unique form name
			// format.
			if (form.getUniqueFormNameFormat() != null){
				form.setName(FORM_NAME);
			}				

			// Provide audio that will be spoken to the caller
			VBuiltInField field = null;
			// Get the parameter for input mode
			String inputmode = "dtmf+voice";
			
			String inputType = md.getElementData(md.getCurrentElement(), "input_type");
			// Only a previous input_type of INPUT_VOICE (ignoring case) restricts input to voice.
			// Any other value, or none, keeps DTMF plus voice.
			if (StringUtils.isNotBlank(inputType) && "INPUT_VOICE".equalsIgnoreCase(inputType)) {
				inputmode = "voice";
			}
			
			// dual-key input mode
			int inputModeVar = 3;

			// Add the confidence property
			String confidenceLevel = config.getSettingValue("confidence_level", md);					
			String defaultConfidence = "0.40";
			
			VoiceElementUtil.addConfidenceProperty(vxml, inputmode, confidenceLevel, defaultConfidence);
			
			
			if (inputmode.equalsIgnoreCase("voice")) {
				// Create a builtin field and force voice only
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);
			} else {
				// Create a builtin field and allow dual key
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);
			}

			// Set the name of the main field we will use.
			field.setName(dfResponseFiledName);
			// Clearing the unique item name format keeps the field name exactly as set above, so
			// the submitted parameter matches dfResponseFiledName on the next request.
			field.setUniqueFormItemNameFormat(null);

			// Add the field to the form
			field.setParentFormName(form.getCompleteFormName());
			String completeFieldName = field.getCompleteFormItemName();
			
			VProperty fieldProp = field.getProperties();
			// Field properties may not exist yet, so a property set is created with the
			// secure-logging entry. Otherwise that entry is added to the existing set.
			if(fieldProp == null)
			{
				fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging", (secureLogging?"true":"false"));
				field.setProperties(fieldProp);				
			}
			else {
				fieldProp.add("com.cisco.secureLogging", (secureLogging?"true":"false"));
			}

			// Config ID
			String configId = config.getSettingValue("config_id", md);			
			// A blank config ID is sent as an empty string; per the setting's description, an
			// empty ID selects the default configuration.
			fieldProp.add("CCAI.configId", StringUtils.isNotBlank(configId)?configId:"");
			
			fieldProp.add("com.cisco.Version", "NLU");
			
			String bargeIn = md.getElementData(md.getCurrentElement(), "barge_in");
			fieldProp.add("bargein", StringUtils.isNotBlank(bargeIn)? bargeIn : "false");
			fieldProp.add("com.cisco.outputAudioSupport", "true");
			
			String initialAudio = "";
			// isFirstTime records "false" in element data on its first call. Only the first visit
			// gets the default greeting; later visits send an empty initialAudio.
			if(isFirstTime(md)) 
			{
				//setting default initial message
				initialAudio = DEFAULT_INITIATION_TEXT;
				if(StringUtils.isBlank(initialAudio)) {
					initialAudio = "";
				}
			}
				
			fieldProp.add("com.cisco.initialAudio", initialAudio);
			
			// Set n-best only when the input mode is not dual key
			if (inputModeVar != 3) {
				int maxNBest = 1;
				MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
			}			

			// This array is a non-null literal, so the "asr_grammar" setting below is never read.
			// The only grammar added is this builtin one, passed through setExternalVoiceGrammar.
			String[] asr = { "builtin:speech/nlp@dialogflow" };
			
			if (asr == null) {			
				asr = config.getSettingValues("asr_grammar", md);
			}
			
			VGrammar gram = new VGrammarDialogFlowV21();	

			if (md.getDocumentLanguage() != null) {
				gram.setLanguage(md.getDocumentLanguage());
			}

			gram.setMediaType("application/grammar+regex");
			
			boolean hasInlineGrammar = false;
			boolean hasExternalGrammar = false;
			
			String slot = config.getSettingValue("slot_name", md);
			if (slot == null) {
				slot = "dummy";
			}
			
            // external voice grammar (optional but atleast one is required)
			hasExternalGrammar = setExternalVoiceGrammar(asr, md, vxml, field);
			

			// At least one grammar is required
			if (inputModeVar == 3 && !hasInlineGrammar && !hasExternalGrammar) {
				throw new ElementException("At least one grammar setting should be configured for " + md.getCurrentElement() + 
	                                      " voice element per language.");
			}

			if (slot != null) {
				field.setSlot(slot);
			}

			if (hasInlineGrammar) {
				field.setGrammar(gram);
			}
			
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);			

			if (initialPrompt != null) {
				field.setPromptCount(1, initialPrompt.constructAudio(md));
			}

			
			VAction finalAction = VAction.getNew(pref, VAction.VAR, 
			        "completeNBestStr", "", true);
			// These two browser types also get a multipleSlotStr variable. The submit list below
			// must name the same variables, so both browser checks have to change together.
			if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
				finalAction.add(VAction.getNew(pref, VAction.VAR, 
		                   "multipleSlotStr", "", true));						
			}						
			finalAction.add(VoiceElementUtil.getUtteranceInteraction(completeFieldName + "$.utterance",
					completeFieldName + "$.inputmode", completeFieldName,
					completeFieldName + "$.confidence", pref, secureLogging));
			// The form script appends one "|||confidence^^^inputmode^^^slots" entry to
			// completeNBestStr for each n-best result. It must run after completeNBestStr is
			// declared empty above and before the submit that sends it.
			finalAction.add(VAction.getNew(pref, VAction.SCRIPT, formScript()));
			finalAction.add(VAction.getNew(pref, VAction.VAR, 
			        "confidence", completeFieldName + "$.confidence", false));			

			if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog " + 
			                            "completeNBestStr " +
			                            "multipleSlotStr " +
			                            "confidence " +
			                            "noinput_count " +
			                            "nomatch_count");
			}
			else
			{
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog " + 
		                           "completeNBestStr " +
		                           "confidence " +
		                           "noinput_count " +
		                           "nomatch_count");
			}
			
			
			VAudio confirmPrompt = VAudio.getNew(pref);
			// Barge-in defaults to false when the element data is blank. Boolean.valueOf also
			// turns any value other than "true" (ignoring case) into false.
			confirmPrompt.setBargein(StringUtils.isNotBlank(bargeIn)? Boolean.valueOf(bargeIn).booleanValue() : false);
			confirmPrompt.add(SHARED_VARIABLE_NAME, VAudio.EXPRESSION);
			
			field.add(confirmPrompt);
			
			
			field.add(finalAction);
			
			if (initialPrompt != null) {
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
			}

			form.add(field);
			vxml.add(form);

			md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
			// The complete field name is kept in scratch data so the next request can look up the
			// submitted foundation field.
			md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
			return null;
		} else {
					
			// A non-blank field result or n-best string means this is the second pass, after the
			// browser has submitted. The raw field value is parsed here, and a non-zero error code
			// ends the element on the "error" exit before any other element data is written.
			InferInsightResponse inferInsightResponse = 
				      InferInsightParseUtil.parseInferInsightResponse(dfResponseField);
			
			// error_code is stored whatever its value, so a failed turn still exposes it. On a
			// non-zero code, json, intent and the other values are not updated by this pass.
			md.setElementData("error_code", String.valueOf(inferInsightResponse.getErrorCode()), 1, true);	
			if(inferInsightResponse.getErrorCode() != 0)
			{
				md.setElementData("error_message", inferInsightResponse.getErrorMessage(), 0, true);
				return "error";
			}
			
			// When secure logging is on, sensitive values are stored with logging off and passed
			// to secureLog instead. intent, input_type and confidence are always logged.
			md.setElementData("json", inferInsightResponse.getJson(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("json", !turnOnLogging, md);
			// A blank confidence is stored as null rather than as an empty string.
			if(StringUtils.isNotBlank(inferInsightResponse.getConfidence())) {
				md.setElementData("confidence", ""+inferInsightResponse.getConfidence(), 2, true);
			}
			else {
				md.setElementData("confidence", null, 2, true);
			}
			md.setElementData("fulfillment_text", inferInsightResponse.getFulfillmentText(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("fulfillment_text", !turnOnLogging, md);
			
			md.setElementData("end_session", inferInsightResponse.getEndOfSession(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("end_session", !turnOnLogging, md);
			
			md.setElementData("agent_handoff", inferInsightResponse.getAgenthandoff(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("agent_handoff", !turnOnLogging, md);
		
			md.setElementData("intent", inferInsightResponse.getIntent(), 0, true);
			md.setElementData("query_text", inferInsightResponse.getQueryText(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("query_text", !turnOnLogging, md);	
			md.setElementData("parameters", inferInsightResponse.getParameters(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog("parameters", !turnOnLogging, md);	
			md.setElementData("input_type", inferInsightResponse.getInputMode(), 0, true);
						
			return "done";
		}
	}
	
	private boolean isFirstTime(VoiceElementData md) throws ElementException {
		try{
			final String isFirstTimeSessionFlag = IS_FIRST_TIME;
			// A missing flag, or one equal to "true", counts as the first time. Any other stored
			// value, such as "false" written below, returns false without changing anything.
			if( null!= md.getElementData(md.getCurrentElement(), isFirstTimeSessionFlag) 
					&& !"true".equals(md.getElementData(md.getCurrentElement(), isFirstTimeSessionFlag)) 
				 ){
				return false;
			}
			
			md.setElementData(isFirstTimeSessionFlag,"false");
			
			 return true;
		}catch(LanrenorException aEx){
			throw new ElementException(aEx);
		}
	}
	
	/**
     * Get the display order of groups
     * list group names in the order by which they should be displayed in the Audio Group Tab.
     * 
     * @return String[] 
     */
	public String[] getAudioGroupDisplayOrder() {
		String[] displayOrder = new String[1];
		displayOrder[0] = "Audio Groups";
		return displayOrder;
	}
			
	/**
     * Get the audio groups of this element, keyed by group display name.
     * 
     * @return HashMap of audio group arrays
     * @exception ElementException Thrown if there is an error in the plug-in implementation.
     */
	public HashMap getAudioGroups() throws ElementException {
		HashMap groups = new HashMap(1); 
		AudioGroup[] audioGroupArray = new AudioGroup[1];		
		audioGroupArray[0] = new AudioGroup("initial_audio_group", "Initial prompt", "This audio group will be played on entry into the voice element.", false, true);
		groups.put("Audio Groups", audioGroupArray);
		return groups;
	}
	
	/**
     * Get the exit states of this element
     * 
     * @return ExitState[] of exit states
     * @exception ElementException Thrown if there is an error in the plug-in implementation.
     */
	public ExitState[] getExitStates() throws ElementException {
		// The two exit states must match the "done" and "error" strings returned by addXmlBody.
		ExitState[] exitStateArray = new ExitState[2];
		exitStateArray[0] =  new ExitState(ExitState.DONE);                       
		exitStateArray[1] =  new ExitState(ExitState.ERROR);         
		return exitStateArray;
	}
		
	/**
     * Get list of possible settings
     * 
     * @return Setting[] settings for the element
     * @exception ElementException Thrown if there is an error in the plug-in implementation.
     */
	public Setting[] getSettings() throws ElementException {
		Setting[] settingArray = new Setting[2];
		settingArray[0] = new Setting("config_id", "Config ID",
                "Config ID to fetch Dialogflow Json key from WebexCC Tenant Management. If Config ID is empty then default config will be fetched from the Webex CC Tenant Hub.", false, true, true, Setting.STRING);
		settingArray[1] = new Setting("secure_logging", "Secure Logging",
                "Whether or not to enable logging of potentially sensitive data of the Form element." + NEW_LINE +
                "If set to true, the element's potentially sensitive data will not log. Default = false." ,true , true, true, Setting.BOOLEAN);
		// A default of "false" matches the fallback used when the setting is read in addXmlBody.
		settingArray[1].setDefaultValue("false");
		return settingArray;
	}
	
	private boolean setExternalVoiceGrammar(String asr[], VoiceElementData md, VMain vxml, VBuiltInField field) throws ElementException, VException 
	{
		boolean hasExternalGrammar = false;
		
		if (asr != null) {
			for (int i = 0; i < asr.length; i++) {				
				VGrammar gram2 = new VGrammarDialogFlowV21();

				if (md.getDocumentLanguage() != null) {
					gram2.setLanguage(md.getDocumentLanguage());
				}

				gram2.setVersion("1.0");
				
				// Format: [[language-context];[language-code];[weight];[type];]URL
				String externalVoiceGrammar = asr[i].trim();
                             
				// The parser accepts only 1, 3 or 5 semicolon-separated parts. With 3 parts the
				// order is weight;type;URL, and with 5 it is
				// lang-context;lang-code;weight;type;URL. The single builtin entry has one part
				// and becomes only the URL.
				String[] parts = externalVoiceGrammar.split(";");
				String lang1Part = null;
				String lang2Part = null;
				String weightPart = null;
				String typePart = null;
				String urlPart = null;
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
					throw new ElementException("The \"Voice Grammar\" setting for " + md.getCurrentElement() + 
                               " should be configured in the format \"[[language-context];[language-code];[weight];[type];]URL\".");
				}
								
				// Because split always yields at least one element, urlPart is set for every
				// accepted part count. A blank URL still passes this check.
				if (urlPart == null) {
					throw new ElementException("The URL for a \"Voice Grammar\" setting " +                                               
                                               "for the element " + md.getCurrentElement() + " is missing.");
				}
				
				gram2.setSpeechSource(urlPart);
								
				if (typePart != null) {
					gram2.setMediaType(typePart);
				}
				
				if (weightPart != null) {
					
					try {
						// The weight must parse as a float. For example,
						// "0.5;application/srgs+xml;g.grxml" sets weight 0.5, and "abc" in that
						// position raises an ElementException.
						float floatWeight = Float.parseFloat(weightPart);
						gram2.setWeight (floatWeight);
					} catch (NumberFormatException ne) {
						throw new ElementException("\"Grammar Weight\" for a  \"Voice Grammar\" " +
	                                               "setting should be a float value for " + 
	                                                md.getCurrentElement() + " voice element."); 
	               }
				}
								
				// This is called even when no language code was given, so the language set earlier
				// from the document is replaced with null for one-part entries.
				gram2.setLanguage(lang2Part);

				// Only grammars whose language context matches the document are attached. Each
				// match replaces the field's grammar, so the last matching entry wins.
				if (hasSameLanguage(vxml, lang1Part)) {
					field.setGrammar(gram2);
					hasExternalGrammar = true;
				}
			}
		}
		return hasExternalGrammar;
	}
	
	/**
	 * Add the Javascript used by the form
	 * 
	 * @return the string representation of the Javascript
	 * @throws VException 
	 */
	private String formScript() throws VException, ElementException {
		
		// recurse flattens an interpretation object into "+key:value+key:value", nesting
		// sub-objects the same way. A plain value is returned as is.
		return "\n" +
			"function recurse(interpretation)" + "\n" +			
			"{" + "\n" +
			"\tvar slot_string;" + "\n" +
			"\tif (interpretation instanceof Object)" + "\n" +
			"\t{" + "\n" +
			"\t\tslot_string = '+';" + "\n" +
			"\t\tvar count = 0;" + "\n" +
			"\t\tfor (var attr in interpretation)" + "\n" +
			"\t\t{" + "\n" +
			"\t\t\tif (count++ > 0)" + "\n" +
			"\t\t\t\tslot_string += '+';" + "\n" +
			"\t\t\tslot_string += attr + ':' + recurse(interpretation[attr]);" + "\n" +
			"\t\t}" + "\n" +
			"\t} else {" + "\n" +			
			"\t\tslot_string = interpretation;" + "\n" +	
			"\t}" + "\n" +
			"\treturn slot_string;" + "\n" +
			"}" + "\n" +
			"var len = application.lastresult$.length;" + "\n" +
	        "for (var i = 0; i < len; i++)" + "\n" +
			"{" + "\n" +
			"\tvar slot_string = recurse(application.lastresult$[i].interpretation);" + "\n" +
			"\tcompleteNBestStr += \"|||\" + application.lastresult$[i].confidence + \"^^^\" + application.lastresult$[i].inputmode + \"^^^\" + slot_string;" + "\n" +
			"}";
	}	
}
