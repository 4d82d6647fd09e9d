/*
 * Builds a VoiceXML form that passes caller input to Dialogflow CX, then on the following request
 * reads the returned response into element data. addXmlBody runs once per request and picks its
 * branch from the request. With no response parameters it emits the form, stores the field name in
 * scratch data and returns null. When the browser posts back, it parses the response through
 * MDialogFlowUtil, writes element data and returns "done". The two branches share state between
 * turns: session data and a participant-id map keyed by config id, plus the element data barge_in,
 * dtmf_enabled and IS_FIRST_TIME, which one turn writes and the next form reads.
 */
package com.lanrenor.server.voiceElement.dialogFlow;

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
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides addXmlBody, the getters declare the settings, audio group, exit state and element data
 * that the element exposes.
 */
public class MDialogflowCx extends VoiceElementBase implements LanrenorElement {

	/**
	 * The form gets this fixed name only when the browser's form has a unique-name format;
	 * otherwise the name from VForm.getNew stays.
	 */
	protected static final String FORM_NAME = "formMainForm"; 
	/**
	 * The confirm prompt plays the value of this VoiceXML variable as an expression.
	 */
	private static final String SHARED_VARIABLE_NAME = "dialogflow";	
	
	// scratch var to store the main field name
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    
    /**
     * This element-data key lists data from an earlier visit. The form branch removes that data
     * and then stores an empty list back.
     */
    private static final String ELEMENT_DATA_CREATED = "element_data_created";
        
    /**
     * Sent as the initial-audio property only on a first entry that has no custom event.
     */
    private static final String DEFAULT_INITIATION_TEXT = "Hello";		
	
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME";
    
    /**
     * Fallback used whenever the config_id setting is blank. Both branches use the same fallback,
     * so keys written by the response branch match keys read by the form branch.
     */
    private static final String DEFAULT_CONFIG_ID = "default_config_Id";

	public String getDisplayFolderName() {
		return "Virtual Agent";
	}

	public String getDescription() {
		return "The voice element collects the natural language user input" + NEW_LINE 
				+ " and stream it to Dialogflow CX returns response.";
	}

	public String getElementName() {
		return "DialogflowCX";
	}

	public String getIcon() {
		return "Dialogflow";
	}

	/**
	 * The array indices fix the order of the nine declared entries; their keys come from
	 * Constants.
	 */
	public ElementData[] getElementData() throws ElementException {
		ElementData[] elementDataArray = new ElementData[9];
		elementDataArray[0] = new ElementData(Constants.ED_FULFILLMENT_TEXT, "Automated agent response from DialogflowCX.");
		elementDataArray[1] = new ElementData(Constants.ED_JSON, "contains raw json response from DialogflowCX.");
		elementDataArray[2] = new ElementData(Constants.ED_IS_ENDOF_SESSION, "Value true indicates end of session from DialogflowCX.");
		elementDataArray[3] = new ElementData(Constants.ED_IS_AGENT_HANDOFF, "Value true Indicates agent handoff from DialogflowCX.");
		elementDataArray[4] = new ElementData(Constants.ED_QUERY_TEXT, "Caller Input in text.");
		elementDataArray[5] = new ElementData(Constants.ED_CONFIDENCE_NAME, Constants.ED_CONFIDENCE_DESC);
	    elementDataArray[6] = new ElementData(Constants.ED_CUSTOM_PAYLOAD,"contains custom payload from DialogflowCX");
	    elementDataArray[7] = new ElementData(Constants.ED_CUSTOM_EVENT_NAME,"contains event name from DialogflowCX.");
	    elementDataArray[8] = new ElementData(Constants.ED_IS_CUSTOM_EXIT, "Value true indicates hybrid/custom exit from DialogflowCX.");
		return elementDataArray;
	}

	@SuppressWarnings("rawtypes")
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {
		VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        
        // Counted on every call, so one caller turn, which is a form build plus a response, counts
        // twice.
        md.getControllerData().countDfLicense();
		
        // The complete field name saved by the form branch on the previous request, or null on the
        // first call.
        String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
        String foundationField = null;
        if(submittedMainFieldName != null) {
        	foundationField = (String) reqParameters.get(submittedMainFieldName);
        }
        // For a current voice element "DF_1" this gives "DF_1_fld". The form branch names its
        // field this, and the response branch reads the request parameter of the same name.
        String dfResponseFiledName = md.getCurrentVoiceElement().concat("_fld");
        String completeNBestStr = (String) reqParameters.get("completeNBestStr");
		String dfResponseField = (String) reqParameters.get(dfResponseFiledName);

        String browserName = pref.getBrowserType();
        VProperty prop = vxml.getProperties();
        // Applied in both branches, before the branch is chosen.
        MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);        

        // declare these variables so that they can be used in the detect voice tags
        VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);

        String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);
        if (elementDataCreated == null) {
        	elementDataCreated = "";
        }
        
		// When secure_logging is true, turnOnLogging is false. That flag is passed when storing
		// query text, fulfillment text, JSON and payloads, and secureLog receives its inverse.
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging) turnOnLogging = false;
				
		// This branch is a response as soon as either parameter is non-blank. A fresh entry needs
		// both to be blank.
		if (!(StringUtils.isBlank(dfResponseField) 
				&& StringUtils.isBlank(completeNBestStr))) { // Incoming Response
			MDialogflowCxResponse mDialogflowCxResponse = MDialogFlowUtil.parseDialogFlowCxResponse(dfResponseField);
			String configId = config.getSettingValue("config_id", md);
			if(StringUtils.isBlank(configId)) {
					configId = DEFAULT_CONFIG_ID;
			}
			// The participant id is stored only when present, so a response without one keeps the
			// id mapped for this config.
			if(StringUtils.isNotBlank(mDialogflowCxResponse.getParticipantId())) {
				String participantId = mDialogflowCxResponse.getParticipantId();
				//store dialog flow participant id in a map
				md.getControllerData().setParticipantIdInMap(configId, StringUtils.isNotBlank(participantId) ? (participantId) : ("" ));
			}
			// Also written to session data under configId plus "custom_event_name", which the next
			// form build reads. The else branch overwrites it with "" so that an earlier turn's
			// event is not sent again.
			if(StringUtils.isNotBlank(mDialogflowCxResponse.getEventName())) {
				md.setElementData(Constants.ED_CUSTOM_EVENT_NAME, mDialogflowCxResponse.getEventName(),
						0, turnOnLogging);
				md.getControllerData().setSessionData(configId + Constants.ED_CUSTOM_EVENT_NAME,
					 mDialogflowCxResponse.getEventName());
			}else {
				md.setElementData(Constants.ED_CUSTOM_EVENT_NAME,"",
						0, turnOnLogging);
				md.getControllerData().setSessionData(configId + Constants.ED_CUSTOM_EVENT_NAME,
					 "");
			}
			if(StringUtils.isNotBlank(mDialogflowCxResponse.getCustomPayload())) {
					md.setElementData(Constants.ED_CUSTOM_PAYLOAD, mDialogflowCxResponse.getCustomPayload(),
							0, turnOnLogging);				
				}else {
                    md.setElementData(Constants.ED_CUSTOM_PAYLOAD, "",
					0, turnOnLogging);
				}
			// barge_in is updated only when a participant id arrives. Otherwise the earlier value
			// stays for the next form's bargein property.
			if(StringUtils.isNotBlank(mDialogflowCxResponse.getParticipantId())) {
				md.setElementData("barge_in", String.valueOf(mDialogflowCxResponse.isAllowPlaybackInterruption()),
						0, true);
			}
			// The next form build reads this value. Only "false" switches that form to voice-only
			// input.
			md.setElementData("dtmf_enabled", String.valueOf(mDialogflowCxResponse.isAccetpsDtmfInput()),
					0, true);
			md.setElementData(Constants.ED_JSON, mDialogflowCxResponse.getJson(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog(Constants.ED_JSON, !turnOnLogging, md);

			md.setElementData(Constants.ED_QUERY_TEXT, mDialogflowCxResponse.getTranscript(), 0, turnOnLogging);
			MDialogFlowUtil.secureLog(Constants.ED_QUERY_TEXT, !turnOnLogging, md);
			
			if(null != mDialogflowCxResponse.getConfidence()) {
				md.setElementData(Constants.ED_CONFIDENCE_NAME, ""+mDialogflowCxResponse.getConfidence(), 2, true);	
			} else {
				// no confidence in this turn: an earlier turn's value goes
				md.setElementData(Constants.ED_CONFIDENCE_NAME, null, 2, true);
			}
			
			md.setElementData(Constants.ED_FULFILLMENT_TEXT, mDialogflowCxResponse.getFulfillmentText(),
					0, turnOnLogging);
			MDialogFlowUtil.secureLog(Constants.ED_FULFILLMENT_TEXT, !turnOnLogging, md);

			// Flags are stored as the strings "true" or "false" from String.valueOf.
			md.setElementData(Constants.ED_IS_ENDOF_SESSION, String.valueOf(mDialogflowCxResponse.isEndOfSession()),
					3, turnOnLogging);
			md.setElementData(Constants.ED_IS_AGENT_HANDOFF,
					String.valueOf(mDialogflowCxResponse.isLiveAgenthandOff()), 3, turnOnLogging);
			md.setElementData(Constants.ED_IS_CUSTOM_EXIT,
					String.valueOf(mDialogflowCxResponse.isCustomExit()), 3, turnOnLogging);
		
			// "done" matches the single DONE exit state declared in getExitStates.
			return "done";
		}
		// When user entry not given, i.e. fresh entry to virtual agent voice element
		else {

			// Clears data listed from a previous visit before building a new form, then empties
			// the list that will be stored back.
			if (elementDataCreated != null && !elementDataCreated.equals("")) {
				// remove old element data
				VoiceElementUtil.removePriorElementData(md, elementDataCreated);
				elementDataCreated = "";
			}
			
			String completeFieldName;
			VForm form = VForm.getNew(pref, "start");
			
			if (form.getUniqueFormNameFormat() != null) {
				form.setName(FORM_NAME);
			}
			
			VBuiltInField field = null;
            String inputmode = "dtmf+voice";
			
			// Blank or any value other than "false" (compared case-insensitively) keeps
			// "dtmf+voice".
			String dtmfEnabled = md.getElementData(md.getCurrentElement(), "dtmf_enabled");
			if(StringUtils.isNotBlank(dtmfEnabled) && "false".equalsIgnoreCase(dtmfEnabled)){
				inputmode = "voice";
			}
			int inputModeVar = 3;
			// The confidence_level setting is passed, with "0.40" given as the other argument.
			VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("confidence_level", md), "0.40");
			if (inputmode.equalsIgnoreCase("voice"))
			{
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);
			}
			else
			{
				field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);
			}

			// Naming the field dfResponseFiledName ties it to the request parameter the response
			// branch reads.
			field.setName(dfResponseFiledName);
			field.setUniqueFormItemNameFormat(null);
			field.setParentFormName(form.getCompleteFormName());

			// Read only after the name and parent form are set, because it is built from both.
			completeFieldName = field.getCompleteFormItemName();
			VProperty fieldProp = field.getProperties();
			// Creates the property list with its first entry when the field has none; otherwise it
			// adds to the existing list.
			if (fieldProp == null) {
				fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging", secureLogging ? "true" : "false");
				field.setProperties(fieldProp);
			} else {
				fieldProp.add("com.cisco.secureLogging", secureLogging ? "true" : "false");
			}
			// need to set the CCAI.configId as a form item property in addXmlBody
			String configId = config.getSettingValue("config_id", md);
			configId = (StringUtils.isBlank(configId)) ? DEFAULT_CONFIG_ID : configId;
			fieldProp.add("CCAI.configId",StringUtils.isNotBlank(configId) ? (configId) : (""));
            fieldProp.add("com.cisco.dialogflowVersion","CX");
            // barge_in from the last response; blank gives "false".
            String bargeIn = md.getElementData(md.getCurrentElement(), "barge_in");
			fieldProp.add("bargein",StringUtils.isNotBlank(bargeIn) ? (bargeIn) : ("false"));
			fieldProp.add("com.cisco.outputAudioSupport","true");
			String initialAudio = "";
			String customEventName = null;

			/* Supporting multiple config_id : start */
			customEventName = (String) md.getControllerData().getSessionData(configId + Constants.ED_CUSTOM_EVENT_NAME);
			// This sets the event property first. Later branches may add the same key again with a
			// different value.
			fieldProp.add("com.cisco.dialogflowEvent",StringUtils.isNotBlank(customEventName)? (customEventName) : (""));

		 	// event_name is element data of the current element. When it is non-blank, it takes
		 	// precedence over the custom event and the welcome event.
		 	String event_name = md.getElementData(md.getCurrentElement(), "event_name");
		 	// The last event_name recorded for this config, under a key such as
		 	// "default_config_Idvalue".
		 	String prevEventValue = (String) md.getControllerData().getSessionData(configId + "value"); 
			 //retrieve participantId from Map when user navigates from one config id to another
			String participantId = md.getControllerData().getParticipantIdFromMap(configId);
			// isFirstTime also sets IS_FIRST_TIME to "false", so the next entry in this element
			// takes the else branch and sends the participant id.
			if(isFirstTime(md)) {
				 // entry in custom event when there is an entry in custom_event_name
				if(StringUtils.isNotBlank(customEventName)){
					// With a pending custom event, the participant id is sent even on a first
					// entry, so the event reaches the existing participant.
					fieldProp.add("com.cisco.dialogflowEvent",  StringUtils.isNotBlank(event_name)? (event_name): (customEventName));
					fieldProp.add("Dialogflow.participantId",StringUtils.isNotBlank(participantId) ? (participantId) : (""));
				}
				// If no value in Custom Event Name, normal entry
				else{
					// WelCome Event
					initialAudio = DEFAULT_INITIATION_TEXT;
					// A first entry with no custom event sends "Hello" as initial audio and
					// "welcome_event" unless event_name is set.
					fieldProp.add("com.cisco.dialogflowEvent",StringUtils.isNotBlank(event_name)? (event_name): ("welcome_event"));
					if(StringUtils.isBlank(initialAudio)){
						initialAudio = "";
					}
				}
			}
			else{
				// Later turns always send the stored participant id, or "" if none is mapped.
				fieldProp.add("Dialogflow.participantId",StringUtils.isNotBlank(participantId) ? (participantId) : (""));
			}
			
			// add an event (other than default event) as a FormItem property in the following case:
			// during the execution of a Dialogflow CX voice element, if value of variable is changed, it will result in sending
			// respective event name to DF.
			// Voice element_1 ----- change variable ---> Voice element_2 ---> respective event will be sent to DF.
			if(StringUtils.isNotBlank(prevEventValue)) {
				// Example: stored "billing" and event_name "sales" means the values differ, so the
				// session value becomes "sales" and "sales" is sent. On the next entry the values
				// match, and the custom event (or "") is sent instead.
				if(prevEventValue.equals(event_name)) {
					// normal entry to virtual agent
				fieldProp.add("com.cisco.dialogflowEvent", StringUtils.isNotBlank(customEventName)? (customEventName): (""));
				}		
				else {
					// new event triggered as value is changed
					if(StringUtils.isNotBlank(event_name)) {
					md.getControllerData().setSessionData(configId + "value", event_name);
					fieldProp.add("com.cisco.dialogflowEvent", event_name);
					}
				}
			}
			else {
				// first entry	
				if(StringUtils.isNotBlank(event_name)) {	
					// The first event_name seen for this config is only recorded here. Any event
					// property comes from the branches above.
					md.getControllerData().setSessionData(configId + "value", event_name);
				}
			}	

			/* Supporting multiple config_id : end */

			fieldProp.add("com.cisco.initialAudio",initialAudio);

			if (inputModeVar != 3) 
			{
				int maxNBest = 1;
				MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
			} 

			// default Dialogflow speech grammar
			String[] asr = {"builtin:speech/nlp@dialogflow"};
			// if couldn't get the grammar through the config folder, get it from the setting
			if (asr == null)
				asr = config.getSettingValues("asr_grammar", md);
			
			// Gets the document language and a regex media type. It is attached to the field only
			// when hasInlineGrammar is true.
			VGrammar gram = new VGrammarDialogFlowV21();
			if (md.getDocumentLanguage() != null)
				gram.setLanguage(md.getDocumentLanguage());
			gram.setMediaType("application/grammar+regex");
			boolean hasInlineGrammar = false;
            boolean hasExternalGrammar = false;

            // Falls back to "dummy", so setSlot below always receives a value.
            String slot = config.getSettingValue("slot_name", md);
            
            if(slot == null)
            	slot = "dummy";
            // With the single built-in URI this is a one-part entry. The result is true only if
            // hasSameLanguage accepts a null language context.
            hasExternalGrammar = setExternalVoiceGrammar(asr, md, vxml, field);

			// inputModeVar is 3, so this throws whenever setExternalVoiceGrammar attached no
			// grammar.
			if((inputModeVar == 3) && !hasInlineGrammar && !hasExternalGrammar )
			{
				throw new ElementException("At least one grammar setting should be configured for " + md.getCurrentElement()
				+ " voice element per language.");

			}

			if (slot != null)
				field.setSlot(slot);

			if (hasInlineGrammar)
				field.setGrammar(gram);

			// Looks up "initial_audio_group", the group declared in getAudioGroups, with count 1.
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
			if (initialPrompt != null)
				field.setPromptCount(1, initialPrompt.constructAudio(md));

			// Declares completeNBestStr as "". The script added below appends one segment per
			// recognition result to it.
			VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);

			// Only these two browser types also declare and submit multipleSlotStr.
			if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01"))
			{
				finalAction.add(VAction.getNew(pref, VAction.VAR, "multipleSlotStr", "", true));
			}

			// Passes the field's shadow variables for utterance, input mode and confidence,
			// together with the secure-logging flag.
			finalAction.add(VoiceElementUtil.getUtteranceInteraction(completeFieldName + "$.utterance",
					completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref, secureLogging));
			finalAction.add(VAction.getNew(pref, VAction.SCRIPT, formScript()));
			finalAction.add(VAction.getNew(pref, VAction.VAR, "confidence", completeFieldName
					+ "$.confidence", false));

			// The namelist must contain every variable declared above for that browser type, so
			// the response request carries completeNBestStr.
			if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01"))
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog completeNBestStr multipleSlotStr confidence noinput_count nomatch_count");

			else
				finalAction.add(getSubmitURL(), "lanrenor_vxmlLog completeNBestStr confidence noinput_count nomatch_count");

			VAudio confirmPrompt = VAudio.getNew(pref);
			// Boolean.valueOf gives true only for "true" in any case. Any other bargeIn value
			// means no barge-in.
			confirmPrompt.setBargein(StringUtils.isNotBlank(bargeIn)?Boolean.valueOf(bargeIn).booleanValue():false);
			confirmPrompt.add(SHARED_VARIABLE_NAME, VAudio.EXPRESSION);
			field.add(confirmPrompt);
			field.add(finalAction);

			// create logging function of initial audio block
			if(null != initialPrompt)
			{
				// Added to the form before the field, and only when the initial audio group is
				// configured.
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
			}

			form.add(field);
			vxml.add(form);

			// Stores the emptied list, and stores the field name that the next request's response
			// branch reads from scratch data.
			md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
			md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

			// null means a VoiceXML document was produced and the element has not exited yet.
			return null;
		}
		
	}
	
	/**
	 * Returns true when IS_FIRST_TIME is absent or "true", and sets it to "false" in both cases. A
	 * second call therefore returns false until something sets the key back to "true".
	 * LanrenorException from the data calls is rethrown as ElementException.
	 */
	private boolean isFirstTime(VoiceElementData md) throws ElementException {
		try {
			if (null == md.getElementData(md.getCurrentElement(), IS_FIRST_TIME)) {
				md.setElementData(IS_FIRST_TIME, "false");
				return true;
			} else {
				if ("true".equals(md.getElementData(md.getCurrentElement(), IS_FIRST_TIME))) {
					md.setElementData(IS_FIRST_TIME, "false");
					return true;
				} else {
					return false;
				}
			}
		} catch (LanrenorException aEx) {
			throw new ElementException(aEx);
		}
	}
	public String[] getAudioGroupDisplayOrder() {
		String[] displayOrder = new String[1];
		displayOrder[0] = "Audio Groups";
		return displayOrder;
	}

	/**
	 * Declares the single group "initial_audio_group", which addXmlBody looks up for the field's
	 * first prompt.
	 */
	public HashMap getAudioGroups() throws ElementException {

		HashMap groups = new HashMap(1);

		AudioGroup[] audioGroupArray = new AudioGroup[1];

		audioGroupArray[0] = new AudioGroup("initial_audio_group", "Initial prompt",
				"This audio group will be played on entry into the voice element.", false, true);
		groups.put("Audio Groups", audioGroupArray);
		return groups;
	}

	public ExitState[] getExitStates() throws ElementException {
		ExitState[] exitStateArray = new ExitState[1];
		exitStateArray[0] = new ExitState(ExitState.DONE);
		return exitStateArray;
	}

	/**
	 * Declares config_id and secure_logging.
	 */
	public Setting[] getSettings() throws ElementException {
		Setting[] settingArray = new Setting[2];
		settingArray[0] = new Setting("config_id",
				"Config ID",
				"Config ID to fetch Dialogflow Json key from WebexCC Tenant Management."
				+ " If Config ID is empty then default config will be fetched from the Webex CC Tenant Hub.", false,
				true, true, Setting.STRING);
		settingArray[1] = new Setting("secure_logging",
				"Secure Logging",
				"Whether or not to enable logging of potentially sensitive data of the Form element." 
				+ NEW_LINE
				+ "If set to true, the element's potentially sensitive data will not log. Default = false.",
				true, true, true, Setting.BOOLEAN);
		// Matches the false fallback that addXmlBody passes when reading secure_logging.
		settingArray[1].setDefaultValue("false");

		return settingArray;
	}
	
	/**
	 * Each entry is split on ";". One part is a URL. Three parts are weight, type and URL. Five
	 * parts are language context, language code, weight, type and URL. Any other count throws.
	 * Example: "ctx;code;0.5;type;uri" sets the source "uri", media type "type", weight 0.5 and
	 * language "code". The grammar is then attached to the field only if hasSameLanguage accepts
	 * "ctx". The method returns true if at least one entry was attached.
	 */
	private boolean setExternalVoiceGrammar(String[] asr, VoiceElementData md, VMain vxml, VBuiltInField field) throws ElementException, VException {
		boolean hasExternalGrammar = false;
		if(asr != null)
		{
			for(int i=0; i<asr.length; i++)
			{
				VGrammar gram = new VGrammarDialogFlowV21();
				if (md.getDocumentLanguage() != null)
					gram.setLanguage(md.getDocumentLanguage());
				gram.setVersion("1.0");
				String externalVoiceGrammar = asr[i].trim();

				//breaking down the  the grammars
				String[] parts = externalVoiceGrammar.split(";");
				String lang1Part = null, lang2Part = null, weightPart = null, typePart = null, urlPart = null;
				if (parts.length == 1) //url is given
				{
					urlPart = trim(parts[0]);
				}
				else if(parts.length == 3) //type, weight and url given
				{
					urlPart = trim(parts[2]);
					typePart = trim(parts[1]);						
					weightPart = trim(parts[0]);                            						
				}			
				else if(parts.length == 5) //url, type, weight, language 1 and language2 is given.
				{
					urlPart = trim(parts[4]);
					typePart = trim(parts[3]);
					weightPart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				}
				else
				{
					throw new ElementException("The \"Voice Grammar\" setting for " + md.getCurrentElement() + 
							" should be configured in the format \"[[language-context];[language-code];[weight];[type];]URL\".");
				}
				
				//assigning the URL 
				if (urlPart != null) gram.setSpeechSource(urlPart);
				else throw new ElementException("The URL for a \"Voice Grammar\" setting for the element " + md.getCurrentElement() + " is missing.");
				
				//assigning the type
				if(typePart != null) gram.setMediaType(typePart);
				
				//assigning the weight
				if(weightPart != null)
				{
					try
					{                        		
						// "0.5" parses to 0.5f. A value such as "high" raises
						// NumberFormatException, which is rethrown as ElementException.
						float floatWeight = Float.parseFloat(weightPart);                        		
						gram.setWeight(floatWeight);
					}
					catch(NumberFormatException ne)
					{
						throw new ElementException("\"Grammar Weight\" for a  \"Voice Grammar\" setting should be a float value for " + md.getCurrentElement() + " voice element.");
					}
				}
				
				//assigning the language and script code
				gram.setLanguage(lang2Part);
				if(hasSameLanguage(vxml,lang1Part))
				{
					field.setGrammar(gram);
					hasExternalGrammar = true;
				}
				
			}
		}
		return hasExternalGrammar;
	}
	
	/**
	 * Returns VoiceXML script text that flattens each recognition result into completeNBestStr.
	 * recurse turns an interpretation {a:1, b:{c:2}} into "+a:1+b:+c:2". A result with confidence
	 * 0.9 in voice mode then appends "|||0.9^^^voice^^^+a:1+b:+c:2". Non-object interpretations
	 * are appended as they are.
	 */
	private String formScript()
    throws VException, ElementException
    {
        String doLogging = "\nfunction recurse(interpretation)\n{\n\tvar slot_string;\n\tif (interpretation instanceof Object)\n\t{\n\t\tslot_string = '+';\n\t\tvar count = 0;\n\t\tfor (var attr in interpretation)\n\t\t{\n\t\t\tif (count++ > 0)\n\t\t\t\tslot_string += '+';\n\t\t\tslot_string += attr + ':' + recurse(interpretation[attr]);\n\t\t}\n\t} else {\n\t\tslot_string = interpretation;\n\t}\n\treturn slot_string;\n}\nvar len = application.lastresult$.length;\nfor (var i = 0; i < len; i++)\n{\n\tvar slot_string = recurse(application.lastresult$[i].interpretation);\n\tcompleteNBestStr += \"|||\" + application.lastresult$[i].confidence + \"^^^\" + application.lastresult$[i].inputmode + \"^^^\" + slot_string;\n}";
        return doLogging;
    }
}
