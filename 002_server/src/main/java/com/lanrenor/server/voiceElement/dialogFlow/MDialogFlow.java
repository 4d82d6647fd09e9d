/*
 * Implements a Dialogflow voice element that works in two passes over addXmlBody. When the request
 * holds no recognition result, it builds a VoiceXML form with one field. The field's properties
 * carry the project id, participant id, timing settings and initial text, it has the builtin
 * Dialogflow grammar attached, and it submits back with the N-best string gathered by the
 * formScript JavaScript; that call returns null instead of an exit state. On the next call the
 * submitted JSON is parsed by parseDialogueFlowResponse into an MDialogueFlowResponse, whose
 * values become element data, and the element exits with done, or with max_noinput when a noinput
 * or nomatch limit parameter arrives. Scratch data, element data and controller data carry the
 * field name, the first-time flag, the created-data list and the participant id between calls.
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
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.util.CustomNoInputPromptWithCounters;
import com.lanrenor.server.voiceElement.util.NoInputPromptWithCounters;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The getters supply the designer's metadata (folder, name, icon, element data, settings, audio
 * groups, exit states), while the runtime work is in addXmlBody; the exit state names it returns
 * must match those listed in getExitStates.
 */
public class MDialogFlow extends VoiceElementBase implements LanrenorElement {

    /**
     * Applied only when the form reports a unique form name format; otherwise the form keeps
     * whatever name VForm.getNew gave it.
     */
    protected static final String FORM_NAME = "formMainForm";
    private static final String SHARED_VARIABLE_NAME = "dialogflow";
    /**
     * Scratch key under which the rendered field's complete name is stored, so the next submission
     * can find the request parameter holding the raw Dialogflow JSON.
     */
    private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";

    // holds a list of all element data names created during each execution
    // so that they can be removed upon reentry
    // comma separated list
    private static final String ELEMENT_DATA_CREATED = "element_data_created";
    private static final String DEFAULT_INITIATION_TEXT = "Hello";
    /**
     * Element data key for the first-time flag read and written by isFirstTime; an absent value or
     * "true" means the element has not rendered yet, and any other value means it has.
     */
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME";

    public String getDisplayFolderName() {

        return "Virtual Agent";

    }

    public String getDescription() {

        return "The voice element collects the natural language user input" + VoiceElementBase.NEW_LINE + " and stream it to Dialogflow and finds user intent from it.";

    }

    public String getElementName() {

        return "Dialogflow";

    }

    public String getIcon() {

        return "Dialogflow";

    }

    /**
     * Ten element data names; addXmlBody sets every one of them on the result pass.
     */
    public ElementData[] getElementData() throws ElementException {

        ElementData[] elementDataArray = new ElementData[10];

        elementDataArray[0] = new ElementData("action", "Action on the Caller Intent.");
        elementDataArray[1] = new ElementData("fulfillment_text", "Fulfilment text from Dialogflow.");
        elementDataArray[2] = new ElementData("intent", "Caller Intent based on Input Text.");
        elementDataArray[3] = new ElementData("is_complete", "value is true if dialog is complete else false.");
        elementDataArray[4] = new ElementData("json", "contains raw json response from Dialogflow.");
        elementDataArray[5] = new ElementData("query_text", "Caller Input in text.");
        elementDataArray[6] = new ElementData("sentiment_score", "Sentiment of Caller input");
        elementDataArray[7] = new ElementData("value", "This element data contains user input.");
        elementDataArray[8] = new ElementData("confidence", "The intent detection confidence. Values range from 0.0 (completely uncertain) to 1.0 (completely certain)");
        elementDataArray[9] = new ElementData("language_code", "The language that was triggered during recognition");

        return elementDataArray;

    }

    /**
     * Returns null after adding the input form to vxml, "done" after storing the parsed Dialogflow
     * result, or "max_noinput" when a limit flag is in the request. Only the request parameters
     * choose the path: the two limit flags are checked first, then whether the response field or
     * completeNBestStr holds any text.
     */
    public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {

        VoiceElementConfig config = md.getVoiceElementConfig();

        VPreference pref = md.getPreference();

        // Called on every invocation, on both the form-building pass and the result pass.
        md.getControllerData().countDfLicense();

        // Null until a form-building pass has stored the field name; while null, no raw JSON is
        // read and foundationField stays null.
        String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);

        String foundationField = null;

        if (submittedMainFieldName != null) {

            foundationField = (String) reqParameters.get(submittedMainFieldName);

        }

        // For a voice element named DF_1 this is DF_1_fld, the name also given to the field built
        // below.
        String dfResponseFiledName = md.getCurrentVoiceElement().concat("_fld");

        String completeNBestStr = (String) reqParameters.get("completeNBestStr");

        String dfResponseField = (String) reqParameters.get(dfResponseFiledName);

        // a specific browser element handle
        String browserName = pref.getBrowserType();

        // Set up the noinput timeout property
        VProperty prop = vxml.getProperties();

        // A missing setting falls back to 5s; a value that is present, even an empty one, is
        // passed through unchanged.
        String timeout = config.getSettingValue("noinput_timeout", md);

        if (timeout == null) {

            prop.add(VProperty.NOINPUT_TIMEOUT, "5s");

        } else {

            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);

        }

        MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);

        // setup the max count properties and max count variable if applicable
        VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);

        // this string will hold a comma separated list of all data names
        // created in this voice element. This list will then be used upon reentry to
        // remove the data elements.
        String elementDataCreated = md.getElementData(md.getCurrentElement(), ELEMENT_DATA_CREATED);

        if (elementDataCreated == null) {

            elementDataCreated = "";

        }

        // collect_noinput_count and collect_nomatch_count.
        // if either of these are defined, store them as element data

        String collect_noinput_count = (String) reqParameters.get("noinput_count");

        String collect_nomatch_count = (String) reqParameters.get("nomatch_count");

        // These counters arrive as the noinput_count and nomatch_count variables named in the
        // submit list below; each one present is recorded and its name is appended to the
        // created-data list.
        if (collect_noinput_count != null) {

            md.setElementData("collect_noinput_count", collect_noinput_count, 1, true);

            elementDataCreated += "collect_noinput_count,";

        }

        if (collect_nomatch_count != null) {

            md.setElementData("collect_nomatch_count", collect_nomatch_count, 1, true);
            elementDataCreated += "collect_nomatch_count,";

        }

        // ////////////////////////////////////////////////////////////////////////////
        // Handle max_noinput and max_nomatch
        // ////////////////////////////////////////////////////////////////////////////

        if (reqParameters.get("maxNoMatch") != null)
        {

            // The created-data list is saved before leaving so a later form-building pass can
            // remove the counters recorded above; either limit flag ends the element through the
            // max_noinput exit state.
            md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
            return "max_noinput";

        }

        if (reqParameters.get("maxNoInput") != null) {

            md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
            return "max_noinput";

        }

        /*
         * If the 'secure_logging' setting is true, sensitive data (queries, responses and utterances) is not logged.
         */

        boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
        // turnOnLogging is the inverse of secure_logging and is passed as the logging flag for
        // element data that can hold caller speech or Dialogflow text.
        boolean turnOnLogging = true;

        if (secureLogging) {
            turnOnLogging = false;
        }

        // Form-building pass: neither a response field nor an N-best string was submitted, which
        // is the case on entry into the element.
        if (StringUtils.isBlank(dfResponseField) && StringUtils.isBlank(completeNBestStr)) {

            if (elementDataCreated != null && !elementDataCreated.equals("")) {

                // remove all of the field data associated with this voice element
                // that was created by previous executions
                // NOTE: the current instance's element data will not be removed
                // until the next time the element is submitted
                VoiceElementUtil.removePriorElementData(md, elementDataCreated);

                elementDataCreated = "";

            }

            // Get the form
            VForm form = VForm.getNew(pref, "start");

            if (form.getUniqueFormNameFormat() != null) {

                form.setName(FORM_NAME);

            }

            VBuiltInField field = null;

            // Input mode, voice by default
            String inputmode = config.getSettingValue("inputmode", md);

            // isEmpty rather than isBlank, so a whitespace-only inputmode is kept and, not being
            // voice, leads to the DTMF-and-voice field below.
            if (StringUtils.isEmpty(inputmode)) {

                inputmode = "voice";
            }

            VProperty property = null;
            // Fixed at 2 here, so the maxNBest block below runs and the grammar-count check
            // further down does not throw.
            int inputModeVar = 2;

            VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("confidence_level", md), "0.40");

            property = VProperty.getNew(pref, VProperty.INPUT_MODES, inputmode);

            // Only voice, in any letter case, gets a voice-only field; dtmf, dtmf+voice or any
            // other value gets a field that accepts both.
            if (inputmode.equalsIgnoreCase("voice")) {

                field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.VOICE);

            } else {

                field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE, "PLACEHOLDER", VBuiltInField.DTMF_AND_VOICE);

            }

            // Name, unique-name format and parent form are set before getCompleteFormItemName is
            // read, because that complete name is used in the submit expressions and stored in
            // scratch data for the next pass.
            field.setName(dfResponseFiledName);
            field.setUniqueFormItemNameFormat(null);
            field.setParentFormName(form.getCompleteFormName());

            String completeFieldName = field.getCompleteFormItemName();

            // Set the Dialogflow related field properties
            VProperty fieldProp = field.getProperties();

            // The field may come back without a property object, so one is created holding the
            // first property; every later add goes to the same fieldProp.
            if (fieldProp == null) {

                fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging", secureLogging ? "true" : "false");

                field.setProperties(fieldProp);

            } else {

                fieldProp.add("com.cisco.secureLogging", secureLogging ? "true" : "false");

            }

            String projectId = config.getSettingValue("project_id", md);

            // A blank project_id is still sent, as an empty property value.
            if (StringUtils.isNotBlank(projectId)) {

                fieldProp.add("com.cisco.projectId", projectId);

            }else {
                fieldProp.add("com.cisco.projectId", "");
            }

            // Looked up by the configured project_id; a result pass stores the id returned by
            // Dialogflow under that key, so later renders with the same project_id send it back.
            String participantId = md.getControllerData().getParticipantIdFromMap(projectId);
            if(StringUtils.isNotBlank(participantId))
                fieldProp.add("Dialogflow.participantId", participantId);

            String termChar = config.getSettingValue("term_char", md);

            if (StringUtils.isNotBlank(termChar)) {

                fieldProp.add("termchar", termChar);

            }

            // Each optional timing and termination property is added only when its setting is
            // non-blank; otherwise no property is written.
            String maxInput = config.getSettingValue("max_input", md);

            if (StringUtils.isNotBlank(maxInput)) {
                fieldProp.add("com.cisco.maxtime", maxInput);

            }

            String finalSilence = config.getSettingValue("final_silence", md);

            if (StringUtils.isNotBlank(finalSilence)) {

                fieldProp.add("com.cisco.finalSilence", finalSilence);

            }

            // Defaults to true when the setting has no value at runtime.
            boolean output_as_audio = config.getBooleanSettingValue("output_as_audio", true, md);

            fieldProp.add("com.cisco.outputAudioSupport", output_as_audio ? "true" : "false");

            String initialAudio = "";

            // isFirstTime is evaluated before output_as_audio, so the first-time flag is used up
            // on the first render even when audio output is off; later renders, and blank
            // initial_audio settings, send an empty initial text.
            if (isFirstTime(md) && output_as_audio) {
                initialAudio = config.getSettingValue("initial_audio", md);
                if (StringUtils.isBlank(initialAudio)) {
                    initialAudio = "";
                }
            }

            fieldProp.add("com.cisco.initialAudio", initialAudio);

            // Requests a single N-best result through the document-level properties in prop, not
            // the field properties.
            if (inputModeVar != 3) {
                int maxNBest = 1;


                MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));

            }

            form.setProperties(property);

            // The builtin Dialogflow URI contains no ';', so setExternalVoiceGrammar parses it as
            // a URL-only grammar with no weight, type or language parts.
            String[] asr = {"builtin:speech/nlp@dialogflow"};

            if (asr == null) {

                asr = config.getSettingValues("asr_grammar", md);

            }

            VGrammar gram = new VGrammarDialogFlowV21();

            if (md.getDocumentLanguage() != null) {

                gram.setLanguage(md.getDocumentLanguage());

            }

            gram.setMediaType("application/grammar+regex");

            boolean hasInlineGrammar = false;

            // we have to check if we have other languages' grammars
            boolean hasExternalGrammar = false;

            // A missing slot_name becomes dummy, so setSlot below always receives a value.
            String slot = config.getSettingValue("slot_name", md);

            if (slot == null) {

                slot = "dummy";
            }

            // True only when hasSameLanguage accepted the grammar and it was set on the field.
            hasExternalGrammar = setExternalVoiceGrammar(asr, md, vxml, field);

            if (inputModeVar == 3) {

                if (!hasInlineGrammar && !hasExternalGrammar) {

                    throw new ElementException("At least one grammar setting should be configured for " + md.getCurrentElement() + " voice element per language.");

                }

            }

            if (slot != null) {

                field.setSlot(slot);
            }

            // add the grammar (depending on the mode)
            if (hasInlineGrammar) {

                field.setGrammar(gram);

            }

            // Initial prompt
            VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);

            // Attached as the prompt for count 1 when initial_audio_group is configured; the same
            // null check later adds its log block to the form.
            if (initialPrompt != null) {

                field.setPromptCount(1, initialPrompt.constructAudio(md));

            }

            // NoInput event
            if (!output_as_audio) {

                // Without audio output, noinput plays the configured noinput_audio_group and
                // counts against max_noinput_count, with this element's submit URL passed for the
                // limit case.
                NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(md, "noinput_audio_group", "max_noinput_count", this.getSubmitURL(), 3);
                field.add(noinput.getEvent());

            } else {

                // With audio output, the noinput prompt plays the dialogflow expression instead of
                // an audio group, with barge-in off, so noinput_audio_group is not used on this
                // path.
                VAudio noinputPrompt = VAudio.getNew(pref);
                noinputPrompt.setBargein(false);
                noinputPrompt.add("dialogflow", VAudio.EXPRESSION);
                CustomNoInputPromptWithCounters noinput = new CustomNoInputPromptWithCounters(md, noinputPrompt, "max_noinput_count", this.getSubmitURL(), 3);
                field.add(noinput.getEvent());

            }

            // FilledAction
            VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);

            // Nortel and OSB platforms also submit the multipleSlotStr variable
            if (browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01")) {

                finalAction.add(VAction.getNew(pref, VAction.VAR, "multipleSlotStr", "", true));

            }

            // Logs the utterance, input mode and confidence of the field result, passing
            // secureLogging so the helper can suppress the sensitive parts.
            finalAction.add(VoiceElementUtil.getUtteranceInteraction(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref, secureLogging));

            // Runs the formScript JavaScript, which appends one entry per N-best result to the
            // completeNBestStr variable declared at the start of this action, so it has to come
            // after that declaration.
            finalAction.add(VAction.getNew(pref, VAction.SCRIPT, formScript()));

            // transmit the confidence value
            finalAction.add(VAction.getNew(pref, VAction.VAR, "confidence", completeFieldName + "$.confidence", false));

            // completeNBestStr must be in the submit list, because its presence on the next
            // request is what selects the result pass instead of building the form again.
            if (!(browserName.equals("osb_osr_01") || browserName.equals("nortel_osr_01"))) {

                finalAction.add(this.getSubmitURL(), "lanrenor_vxmlLog completeNBestStr confidence noinput_count nomatch_count");

            } else {

                finalAction.add(this.getSubmitURL(), "lanrenor_vxmlLog completeNBestStr multipleSlotStr confidence noinput_count nomatch_count");

            }

            // When audio output is on, a second dialogflow-expression prompt with barge-in off is
            // added to the field ahead of the filled action.
            if (output_as_audio) {

                VAudio confirmPrompt = VAudio.getNew(pref);
                confirmPrompt.setBargein(false);
                confirmPrompt.add("dialogflow", VAudio.EXPRESSION);
                field.add(confirmPrompt);

            }

            field.add(finalAction);

            // If an initial audio was specified add the log block
            if (initialPrompt != null) {
                form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
            }

            form.add(field);

            vxml.add(form);

            // Remember the created element data names and the field name
            // for the next submission
            md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);

            // Read back at the start of the next call to find the raw JSON parameter.
            md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

            // Null is returned instead of an exit state name while the form waits for input.
            return null;

        }

        // Reaching this point means at least one response parameter is present. dfResponseField
        // may still be blank when only completeNBestStr came back, and getQueryResult then reads
        // it as an empty result.
        MDialogueFlowResponse mDialogueFlowResponse = parseDialogueFlowResponse(dfResponseField, md);

        // json stores the parameter named by the scratch field name, which can differ from
        // dfResponseField. The text values pass turnOnLogging and also call secureLog with its
        // inverse, while intent, action and is_complete always pass true.
        md.setElementData("json", foundationField, 0, turnOnLogging);
        MDialogFlowUtil.secureLog("json", !turnOnLogging, md);
        md.setElementData("query_text", mDialogueFlowResponse.getQueryText(), 0, turnOnLogging);
        MDialogFlowUtil.secureLog("query_text", !turnOnLogging, md);
        md.setElementData("fulfillment_text", mDialogueFlowResponse.getFulfillmentText(), 0, turnOnLogging);
        MDialogFlowUtil.secureLog("fulfillment_text", !turnOnLogging, md);
        md.setElementData("intent", mDialogueFlowResponse.getIntent(), 0, true);
        md.setElementData("action", mDialogueFlowResponse.getAction(), 0, true);
        md.setElementData("is_complete", String.valueOf(mDialogueFlowResponse.isComplete()), 0, true);

        // Assign values to all the VoiceElement level data
        md.setElementData("value", mDialogueFlowResponse.getQueryText(), 0, turnOnLogging);
        MDialogFlowUtil.secureLog("value", !turnOnLogging, md);
        // Confidence and sentiment are turned into text by string concatenation before being
        // stored.
        md.setElementData("confidence", ""+mDialogueFlowResponse.getConfidence(), 2, true);
        md.setElementData("language_code", mDialogueFlowResponse.getLanguageCode(), 0, true);
        md.setElementData("sentiment_score", "" + mDialogueFlowResponse.getSentimentScore(), 2, true);

        // A participant id in the response is saved under the project_id setting, so the next form
        // render for that project sends it back.
        if(StringUtils.isNotBlank(mDialogueFlowResponse.getParticipantId())) {
            md.getControllerData().setParticipantIdInMap(config.getSettingValue("project_id", md), mDialogueFlowResponse.getParticipantId());
        }
        return "done";
    }

    /**
     * The first call for the current element finds no flag, or "true", writes "false" and returns
     * true; each later call sees "false" and returns false. Errors from the data store are
     * rethrown as ElementException.
     */
    private boolean isFirstTime(VoiceElementData md) throws ElementException {
        try {
            if(null != md.getElementData(md.getCurrentElement(), IS_FIRST_TIME) && !"true".equals(md.getElementData(md.getCurrentElement(), IS_FIRST_TIME))) {
                return false;
            }else {
                md.setElementData(IS_FIRST_TIME, "false");
                return true;
            }
        }catch(LanrenorException aEx) {
            throw new ElementException(aEx);
        }
    }

    public String[] getAudioGroupDisplayOrder() {

        String[] displayOrder = new String[1];
        displayOrder[0] = "Audio Groups";
        return displayOrder;

    }

    /**
     * Both groups are listed under the single key Audio Groups, the only name returned by
     * getAudioGroupDisplayOrder.
     */
    public HashMap getAudioGroups() throws ElementException {

        HashMap groups = new HashMap(1);
        AudioGroup[] audioGroupArray = new AudioGroup[2];
        // Initial prompt group
        audioGroupArray[0] = new AudioGroup("initial_audio_group", "Initial prompt", "This audio group will be played on entry into the voice element.", false, true);
        // NoInput Prompt group
        audioGroupArray[1] = new AudioGroup("noinput_audio_group", "NoInput Prompt", "This audio group will be played when the caller does not respond to the prompt to enter a value.", false, false);

        groups.put("Audio Groups", audioGroupArray);
        return groups;

    }

    /**
     * The two exit states correspond to the "done" and "max_noinput" strings returned by
     * addXmlBody.
     */
    public ExitState[] getExitStates() throws ElementException {

        ExitState[] exitStateArray = new ExitState[2];

        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState(ExitState.MAX_NOINPUT);

        return exitStateArray;

    }

    /**
     * Defaults are assigned after construction by array index, so reordering the array means
     * moving the matching setDefaultValue lines and the index used for the dependency as well.
     */
    public Setting[] getSettings() throws ElementException {

        Setting[] SettingArray = new Setting[10];

        SettingArray[0] = new Setting("project_id", "Service Account ID", "Service Account ID for Dialogflow project ", false, true, true, Setting.STRING);
        SettingArray[1] = new Setting(Setting.VOICE_INPUTMODE);
        SettingArray[2] = new Setting("output_as_audio", "Audio Output", "This setting indicates whether or not the response to " + " caller conversation can be in the format of Audio. Default = false.", true, true, false, Setting.BOOLEAN);
        SettingArray[3] = new Setting(Setting.NOINPUT_TIMEOUT);
        SettingArray[4] = new Setting("max_noinput_count", "Max NoInput Count", "The maximum number of noinput events allowed during input capture." + NEW_LINE + "Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true, Integer.valueOf(0), null);
        SettingArray[5] = new Setting("term_char", "Termination Character", "Specifies the character for which voice input capture will be terminated. Default = #.", false, true, true, Setting.STRING);
        SettingArray[6] = new Setting("initial_audio", "Initiation Text", "Text which will be sent to initiate the dialog first time with Dialogflow, response of this will be Welcome Intent from Dialogflow. Default = Hello.", false, true, true, Setting.STRING);
        SettingArray[7] = new Setting(Setting.MAX_INPUT_TIME);
        SettingArray[8] = new Setting(Setting.FINAL_SILENCE);
        SettingArray[9] = new Setting("secure_logging", "Secure Logging", "Whether or not to enable logging of potentially sensitive data of the Form element." + NEW_LINE + "If set to true, the element's potentially sensitive data will not log. Default = false.", true, true, true, Setting.BOOLEAN);

        SettingArray[1].setDefaultValue("voice");
        SettingArray[2].setDefaultValue("false");
        SettingArray[3].setDefaultValue("5s");
        SettingArray[4].setDefaultValue("3");
        SettingArray[5].setDefaultValue("#");
        SettingArray[6].setDefaultValue(DEFAULT_INITIATION_TEXT);
        SettingArray[7].setDefaultValue("30s");
        SettingArray[8].setDefaultValue("1s");
        SettingArray[9].setDefaultValue("false");

        // Initiation Text is only shown when Audio Output is true
        Dependency depAudioOutputTrue = new Dependency(SettingArray[2].getRealName(), "true", Dependency.EQUAL);
        Dependency[] depArrayBoth = { depAudioOutputTrue };
        SettingArray[6].setDependencies(depArrayBoth);

        return SettingArray;
    }

    /**
     * Example: {"queryResult":{"queryText":"book a
     * room","intent":{"displayName":"Book"},"allRequiredParamsPresent":false,"intentDetectionConfidence":0.87}}
     * yields query text book a room, intent Book, allRequiredParamsPresent false and so complete
     * false, and confidence 0.87. Values absent from the JSON stay null, and the two flags stay
     * false.
     */
    public MDialogueFlowResponse parseDialogueFlowResponse(String jsonString, VoiceElementData md) throws ElementException {

        JsonElement jsonElement = getQueryResult(jsonString);

        // Declare intermediate variables
        String queryText = null;
        String intentName = null;
        String action = null;
        String fulfillmentText = null;
        String parameters = null;
        String languageCode = null;
        String confidenceStr = null;
        String participantId = null;
        Float sentimentScore = null;
        Boolean allRequiredParamsPresent = false;
        Boolean endInteraction = false;

        // Extract values from json
        if (jsonElement.isJsonObject()) {
            action = getElement (jsonElement, "action");
            JsonObject queryResultObj = jsonElement.getAsJsonObject();
            queryText = getElement (jsonElement, "queryText");
            fulfillmentText = getElement (jsonElement, "fulfillmentText");
            // Boolean.valueOf turns any string other than true, in any letter case, into false; an
            // absent key keeps the default false.
            allRequiredParamsPresent = (getElement (jsonElement, "allRequiredParamsPresent") != null)? Boolean.valueOf(getElement (jsonElement, "allRequiredParamsPresent")): allRequiredParamsPresent;
            JsonElement intentElement = queryResultObj.get("intent");
            languageCode = getElement (jsonElement, "languageCode");
            confidenceStr = getElement (jsonElement, "intentDetectionConfidence");
            participantId = getElement(jsonElement, "participantId");

            // endInteraction is only read when an intent object is present; otherwise it stays
            // false.
            if ( null != intentElement && intentElement.isJsonObject()) {
                intentName = getElement (intentElement, "displayName");
                endInteraction = (getElement (jsonElement, "endInteraction") != null)? Boolean.valueOf(getElement (jsonElement, "endInteraction")): endInteraction;
            }

            sentimentScore = getSentimentScore(queryResultObj);
            // parameters is normally an object, so getElement returns its JSON text rather than a
            // single value.
            parameters = getElement(jsonElement, "parameters");

        }

        // Assign values to DF resp object
        MDialogueFlowResponse mDialogueFlowResponse = new MDialogueFlowResponse();
        mDialogueFlowResponse.setAction(action);
        mDialogueFlowResponse.setIntent(intentName);
        mDialogueFlowResponse.setQueryText(queryText);
        mDialogueFlowResponse.setAllRequiredParamsPresent(allRequiredParamsPresent);
        mDialogueFlowResponse.setEndInteraction(endInteraction);
        mDialogueFlowResponse.setFulfillmentText(fulfillmentText);
        mDialogueFlowResponse.setParameters(parameters);
        // Computed after the intent and allRequiredParamsPresent setters run, because
        // getCompleteStatusFromResponse reads both back from the object.
        mDialogueFlowResponse.setComplete(getCompleteStatusFromResponse(mDialogueFlowResponse));
        mDialogueFlowResponse.setLanguageCode(languageCode);
        mDialogueFlowResponse.setSentimentScore(sentimentScore);
        mDialogueFlowResponse.setParticipantId(participantId);


        // isParsable rejects null and non-numeric text, so a missing or malformed confidence means
        // setConfidence is not called.
        if ( NumberUtils.isParsable(confidenceStr)) {
            mDialogueFlowResponse.setConfidence(Float.parseFloat(confidenceStr));
        }

        return mDialogueFlowResponse;
    }

    /**
     * Uses detectIntentResponse.queryResult when it is present, then queryResult at the top level,
     * and otherwise the whole document; blank text is an empty document. The casts assume the top
     * level is a JSON object.
     */
    private JsonElement getQueryResult(String jsonString) {
        Gson gson  = new GsonBuilder().create();
        Object object = new JsonParser().parse(StringUtils.isBlank(jsonString) ? "{}" : jsonString);

        JsonElement queryResult = gson.toJsonTree(object);

        JsonObject detectIntentResponseObj = ((JsonObject)object).getAsJsonObject("detectIntentResponse");
        if ( detectIntentResponseObj != null) {
            queryResult = detectIntentResponseObj.get("queryResult");
        }else {
            JsonElement result = ((JsonObject)object).get("queryResult");
            if(result != null)
                queryResult = result;
        }
        return queryResult;
    }

    /**
     * Any missing level, or a non-object or non-numeric value along
     * sentimentAnalysisResult.queryTextSentiment.score, raises an exception that is turned into a
     * null score.
     */
    private Float getSentimentScore(JsonObject queryResultObj) {
        try { // this is to handle possible data issue coming from DF response
            return queryResultObj.get("sentimentAnalysisResult").getAsJsonObject()
                    .get("queryTextSentiment").getAsJsonObject()
                    .get("score").getAsFloat();
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     * Primitives come back as their string form, so false gives "false" and 0.87 gives "0.87";
     * objects give their JSON text; arrays, JSON null and absent keys give null.
     */
    private String getElement(JsonElement jsonElement, String element) {
        String value = null;
        JsonObject queryResultObj = jsonElement.getAsJsonObject();
        if ( null != queryResultObj.get(element) && queryResultObj.get(element).isJsonPrimitive()) {
            value = queryResultObj.get(element).getAsString();
        }else if ( null != queryResultObj.get(element) &&  queryResultObj.get(element).isJsonObject()) {
            value = queryResultObj.get(element).toString();
        }
        return value;
    }

    // provide complete status to call lanrenor app.
    public boolean getCompleteStatusFromResponse (MDialogueFlowResponse mDialogueFlowResponse) throws ElementException {
        // Example: intent Book with allRequiredParamsPresent false gives false; a blank intent, or
        // all parameters present, gives true.
        boolean complete = true;

        // the dialog is not complete while an intent was matched
        // but not all of its required parameters are present
        if ( StringUtils.isNotBlank(mDialogueFlowResponse.getIntent()) && ! mDialogueFlowResponse.getAllRequiredParamsPresent()) {
            complete = false;
        }
        return complete;
    }

    // sets the external voice grammars on the field.
    // each grammar setting is a ';' delimited value and the grammar's language
    // attribute is set from it instead of the vmain language attribute.
    private boolean setExternalVoiceGrammar(String[] asr, VoiceElementData md, VMain vxml, VBuiltInField field) throws ElementException, VException {

        boolean hasExternalGrammar = false;

        if (asr != null) {

            for (int i = 0; i < asr.length; i++) {

                // A new grammar is built for each value and first given the document language,
                // which the language-code part replaces further down.
                VGrammar externalGram = new VGrammarDialogFlowV21();

                if (md.getDocumentLanguage() != null) // language settings in element level for multiple language
                // documents
                {
                    externalGram.setLanguage(md.getDocumentLanguage());

                }

                // voice grammar version attribute
                externalGram.setVersion("1.0");

                String externalVoiceGrammar = asr[i].trim();
                // split drops trailing empty strings, so "0.5;application/srgs+xml;" yields two
                // parts and is rejected as an invalid format.
                String[] parts = externalVoiceGrammar.split(";");

                String lang1Part = null;
                String lang2Part = null;
                String weightPart = null;
                String typePart = null;
                String urlPart = null;

                // Accepted part counts are 1, 3 and 5; for example
                // "en;en-US;0.8;application/srgs+xml;g.grxml" fills all five variables, while four
                // or two parts throw.
                if (parts.length == 1) // type D: URL
                {
                    urlPart = trim(parts[0]);

                } else if (parts.length == 3) // type B: weight;type;URL
                {
                    urlPart = trim(parts[2]);
                    typePart = trim(parts[1]);
                    weightPart = trim(parts[0]);

                } else if (parts.length == 5) // type A: lang1;lang2;weight;type;URL
                {
                    urlPart = trim(parts[4]);
                    typePart = trim(parts[3]);
                    weightPart = trim(parts[2]);
                    lang2Part = trim(parts[1]);
                    lang1Part = trim(parts[0]);

                } else // invalid format
                {
                    throw new ElementException("The \"Voice Grammar\" setting for " + md.getCurrentElement() + " should be configured in the format " + "\"[[language-context];[language-code];[weight];[type];]URL\".");
                }

                if (urlPart == null) {
                    throw new ElementException("The URL for a \"Voice Grammar\" setting for the element " + md.getCurrentElement() + " is missing.");
                }

                externalGram.setSpeechSource(urlPart);

                if (typePart != null) {
                    externalGram.setMediaType(typePart);
                }

                // A non-numeric weight such as "high" stops the render with an ElementException
                // instead of being ignored.
                if (weightPart != null) {

                    try {

                        float floatWeight = Float.parseFloat(weightPart);
                        externalGram.setWeight(floatWeight);

                    }

                    catch (NumberFormatException ne) {
                        throw new ElementException("\"Grammar Weight\" for a  \"Voice Grammar\" setting should be a float value for " + md.getCurrentElement() + " voice element.");

                    }

                }

                // set the VGrammar language attribute
                externalGram.setLanguage(lang2Part);

                // Only grammars whose language-context part passes hasSameLanguage against vxml
                // are attached to the field; the others are built and then dropped.
                if (hasSameLanguage(vxml, lang1Part)) {

                    field.setGrammar(externalGram);
                    hasExternalGrammar = true;

                }

            }

        }

        return hasExternalGrammar;

    }

    /**
     * The script walks application.lastresult$ and, for each result, appends "|||" + confidence +
     * "^^^" + inputmode + "^^^" + flattened interpretation to completeNBestStr. recurse flattens
     * objects into name:value pairs, each preceded by +, so {a:1,b:{c:2}} becomes +a:1+b:+c:2,
     * while a plain value is used as is.
     */
    private String formScript() throws VException, ElementException {

        return "\n" + "function recurse(interpretation)\n" + "{\n" + "\tvar slot_string;\n" + "\tif (interpretation instanceof Object)\n" + "\t{\n" + "\t\tslot_string = '+';\n" + "\t\tvar count = 0;\n" + "\t\tfor (var attr in interpretation)\n" + "\t\t{\n" + "\t\t\tif (count++ > 0)\n" + "\t\t\t\tslot_string += '+';\n" + "\t\t\tslot_string += attr + ':' + recurse(interpretation[attr]);\n" + "\t\t}\n" + "\t} else {\n" + "\t\tslot_string = interpretation;\n" + "\t}\n" + "\treturn slot_string;\n" + "}\n" + "var len = application.lastresult$.length;\n" + "for (var i = 0; i < len; i++)\n" + "{\n" + "\tvar slot_string = recurse(application.lastresult$[i].interpretation);\n" + "\tcompleteNBestStr += \"|||\" + application.lastresult$[i].confidence + \"^^^\" + " + "application.lastresult$[i].inputmode + \"^^^\" + slot_string;\n" + "}";

    }

}
