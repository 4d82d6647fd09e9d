package com.lanrenor.server.voiceElement;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.util.HelpPrompt;
import com.lanrenor.server.voiceElement.util.NoInputPrompt;
import com.lanrenor.server.voiceElement.util.NoMatchPrompt;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.Hashtable;
import java.util.List;

/**
 * Defines basic functionality required by the elements of the M Library.
 *
 */
public abstract class MBasicElement extends VoiceElementBase {
    protected static final String DEFAULT_COLLECT_CONFIDENCE  = "0.4";
    protected static final String DEFAULT_CONFIRM_CONFIDENCE  = "0.5";
    protected static final String DEFAULT_NOINPUT_TIMEOUT     = "5s";
    protected String mainFormName = "mainForm";
    protected String confirmFormName = "confirmForm";
    protected String doneFormName = "doneForm";
    protected String collectFieldName = "collect_fld";
    protected String confirmFieldName = "confirm_fld";
    
    // the main field name
    protected static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    // the confirm field name
    protected static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
    
    /** 
     * Does form traversal for collect or collect_confirm elements.
     * Executes the <code>traverseCallFlow</code> method to determine the XML details.
     * 
     * @return the exit state of the element, or null to keep rendering XML
     * @throws VException
     * @throws ElementException 
     */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) 
            throws VException, ElementException {
        VoiceElementConfig config = md.getVoiceElementConfig();
		VProperty prop = vxml.getProperties();
        
        //Set the time the call system will wait for input before prompting for noinput.
        String timeout = config.getSettingValue("noinput_timeout", md);
        if (timeout == null || "".equals(timeout))
        	prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        else
        	prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
        //Check to see if we hit the maximum retries for "nomatch" situations.
        if (reqParameters.get("maxNoMatch") != null)
        	return "max_nomatch";
        //Check to see if we hit the maximum retries for "noinput" situations.
        if (reqParameters.get("maxNoInput") != null)
        	return "max_noinput";
        //Check to see if we hit the maximum retries for "disconfirmed" situations.
        if (reqParameters.get("maxDisconfirmed") != null)
        	return "max_disconfirmed";
        
        String inputmode = config.getSettingValue("inputmode", md);
        if(inputmode == null) inputmode = "both";
        // Any value other than "dtmf" or "voice", compared case-insensitively, leaves the default
        // of 3. This includes an empty setting or a misspelled one.
        int vInputMode = 3;
        if ("dtmf".equalsIgnoreCase(inputmode)) {
            vInputMode = 1;
        } else if ("voice".equalsIgnoreCase(inputmode)) {
            vInputMode = 2;
        }

        String state = (String)md.getScratchData("state");
        // The confirm field name was saved to scratch data by promptForConfirm while rendering the
        // previous page. Without it, the submitted confirm answer cannot be located, and
        // confirmVal stays null.
        String submittedConfirmFieldName = (String)md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
        String confirmVal = null;
        if (submittedConfirmFieldName != null) {
            confirmVal = (String)reqParameters.get(submittedConfirmFieldName);
        }
        return traverseCallFlow(vxml, reqParameters, md, vInputMode, state, confirmVal);
    }
    
    /**
     * This method must be implemented by the derived classes with their 
     * specific XML requirements.
     * 
     * @throws VException
     * @throws ElementException
     */
    protected abstract String traverseCallFlow(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
            int vInputMode, String state, String confirmVal) 
                throws VException, ElementException;
    
    /**
     * Handles the case where there is no configured confirm.
     * 
     * @throws VException
     * @throws ElementException
     */
    protected String traverseCallFlowWithNoConfirm(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
            int vInputMode, String state, String confirmVal) 
                throws VException, ElementException {
        VoiceElementConfig config = md.getVoiceElementConfig();
        
        String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
        if (elementDataCreated == null) {
            elementDataCreated = "";
        }
        // get secure logging
        boolean secureLogging = 
            config.getBooleanSettingValue("secure_logging", 
                    false, md);
        boolean turnOnLogging = true;
        if (secureLogging) {
            turnOnLogging = false;
        } 
                
        StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
        
        //Non-submission context
        if (state == null) {
        	// State is set before rendering, so the caller's submission is routed to the
        	// result-handling branch rather than prompting again.
        	md.setScratchData("state", "collect");
            elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
            
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);

        	return null;
        }
        
        //Get the name of the submitted collect field to read the collected value.
        String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
        String collect = null;
        if (submittedMainFieldName != null) {
            collect = (String)reqParameters.get(submittedMainFieldName);
        }
        String confidence = (String)reqParameters.get("confidence");
        String completeNBestStr = (String)reqParameters.get("completeNBestStr");
        
        //Store the results as element data; if secureLogging is on
        // a masked value is stored as value_secureLogging
        md.setElementData("value", collect, 0, turnOnLogging);
        if(secureLogging) {
            md.setElementData("value_secureLogging", "*****", 0, true);
            elementDataCreatedStrBuff.append("value").append("_secureLogging").append(',');
        }
        md.setElementData("confidence", confidence, 2, true);
        md.setElementData("value_confidence", confidence, 2, true);
        // The names appended here record which element data this pass created, so promptForCollect
        // can remove them on a retry.
        elementDataCreatedStrBuff.append("value,confidence,value_confidence");
        
        // log any nbest results
        if (completeNBestStr != null) {
            VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
        }
        
        //Playback any done audio configured.
        config = md.getVoiceElementConfig();
        // promptForDone does not check the audio group for null, so it must only be called when
        // done_audio_group exists.
        VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
        if (donePrompt != null) {
            promptForDone(vxml, md, config);
        }
        
        VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
        
        //Returning to Call Flow.
        return "done";
    }
    
    /**
     * Handles the traversal for cases where there is a configured confirm.
     * 
     * @throws VException
     * @throws ElementException
     */
    protected String traverseCallFlowWithConfirm(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
            int vInputMode, String state, String confirmVal) 
            throws VException, ElementException {
        String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
        if (elementDataCreated == null) {
            elementDataCreated = "";
        }
        
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        
        //Get max disconfirmation count.
        boolean disconfirmLimitExists = false;//The limit only applies when the maximum is positive.
        int maxDisconfirm = 3;
        String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
        if (maxDisconfirmStr != null) {
        	// A non-numeric max_disconfirmed_count makes Integer.parseInt throw
        	// NumberFormatException, which escapes this method unchecked.
        	maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
        }
        if (maxDisconfirm > 0)
            disconfirmLimitExists = true;

        //Get count of disconfirmations.
        String disconfirmCountStr = (String)md.getScratchData("disconfirmCount");
        // Seeds the counter so the Integer.parseInt call in the disconfirm branch always finds a
        // number. The counter lives in scratch data, so it accumulates across every collect and
        // confirm cycle of this element.
        if (disconfirmCountStr == null) {
        	//set count of disconfirmations to zero.
            md.setScratchData("disconfirmCount", "0");
        }
        
        // secure logging
        boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
        boolean turnOnLogging = true;
        if (secureLogging) {
            turnOnLogging = false;
        } 
        
        StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
        //Non-submission context
        if (state == null) {
        	md.setScratchData("state", "collect");
            elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
            
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            
        	return null;
        }
        
        // decide if we are doing a collect or confirm
        if ("collect".equals(state)) {
            //Get the name of the submitted collect field to read the collected value.
            String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
            String collect = null;
            if (submittedMainFieldName != null) {
                collect = (String)reqParameters.get(submittedMainFieldName);
            }
            String collectConfidence = (String)reqParameters.get("collect_confidence");
            String completeNBestStr = (String)reqParameters.get("completeNBestStr");
            
            //Store the results as element data; if secureLogging is on
            // a masked value is stored as value_secureLogging  
            md.setElementData("value", collect, 0, turnOnLogging);
            if(secureLogging) {
                md.setElementData("value_secureLogging", "*****", 0, true);
                elementDataCreatedStrBuff.append("value").append("_secureLogging").append(',');
            }
            md.setElementData("value_confidence", collectConfidence, 2, true);
            elementDataCreatedStrBuff.append("value,value_confidence");
            
            // log any nbest results
            if (completeNBestStr != null) {
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
            }
            
            // Switches state before the confirm form is rendered, so the next submission is read
            // as the confirm answer.
            md.setScratchData("state", "confirm");
            promptForConfirm(vxml, md, vInputMode);
                
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
        	return null;
        } else {
            // Only the exact string "true" counts as a confirmation. A null value, a missing
            // confirm field name or any other value is treated as a disconfirmation.
            if ("true".equals(confirmVal)) {
                //Store the confirmation from the caller.
                md.setElementData("confirm_value", confirmVal, 3, true);
                md.setElementData("confirm_confidence", (String)reqParameters.get("confirm_confidence"), 2, true);
                VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                //Returning to Call Flow.
                return "done";
            } else {
            	//Store the disconfirmation from the caller.
            	md.setElementData("confirm_value", confirmVal, 3, true);
                md.setElementData("confirm_confidence", (String)reqParameters.get("confirm_confidence"), 2, true);
            	//Increase count of disconfirmations.
                int disconfirmCount = Integer.parseInt((String)md.getScratchData("disconfirmCount"));
                disconfirmCount++;
                md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
                //See if we've hit the maximum disconfirmation count.
                VAudio disconfirmAud = 
                    VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);
                // The limit fires only when the count equals the maximum exactly. With the default
                // of 3, the third disconfirmation triggers it. A maximum of zero or less never
                // triggers it.
                if (disconfirmLimitExists && disconfirmCount == maxDisconfirm) {
                    //if none are configured, returns in call flow.
                    if (disconfirmAud == null) {
                        // With no disconfirm audio there is nothing to render, so the element
                        // exits at once instead of returning null.
                        return "max_disconfirmed";
                    } else {
                        VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment(
                                "disconfirmed_audio_group", pref);
                        // This flag comes back on the next request, and addXmlBody then returns
                        // "max_disconfirmed" before looking at state. The disconfirm audio
                        // therefore plays before the element exits.
                        disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
                        disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");
                        VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode, disconfirmAud, disconfirmAction);
                        return null;
                    }
                }
                
                // Sending state back to "collect" makes the next submission follow the collect
                // branch again. The disconfirm audio passed here is played ahead of the initial
                // prompt.
                md.setScratchData("state", "collect");
                elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);
                
                VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                
                //Remain in XML rendering and begin collect again.
                return null;
            }
        }
    }
    
    /**
     * Performs a collect operation: builds the form that plays the initial
     * audio, collects the caller's input and submits the result.
     * 
     * @param elementDataCreatedStrBuff the element data created so far
     * @return a new buffer for the element data created
     * @throws VException
     * @throws ElementException
     */
    protected StringBuffer promptForCollect(VMain vxml, VoiceElementData md, int inputMode, VAudio disconfirmAud,
            StringBuffer elementDataCreatedStrBuff) throws VException, ElementException {
        // Element data from an earlier pass is removed first, so the same items are not logged
        // twice on retries. The caller must use the returned buffer, because the one passed in is
        // replaced.
        String elementDataCreated = elementDataCreatedStrBuff.toString();
        if (!"".equals(elementDataCreated)) {
            // remove any element data created so that we don't have
            // duplicates when going through the prompts again on re-tries
        	VoiceElementUtil.removePriorElementData(md, elementDataCreated);
        }
        
        // start anew
        elementDataCreatedStrBuff = new StringBuffer(16);
        
        //Maximum number of recognition alternatives for each caller utterance.
        //This is only applicable to options with a voice or both input mode.
        if (inputMode != 1) {
            VoiceElementConfig config = md.getVoiceElementConfig();
            //Sets the maxnbest property from the maxnbest setting.
            VProperty prop = vxml.getProperties();
            int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
            // A zero or negative maxnbest setting is raised to 1.
            if (maxNBest <= 0) {
                maxNBest = 1;
            }
            prop.add(VProperty.MAX_NBEST, Integer.toString(maxNBest));
        }
        
		VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;
        
        //Set the confidence level for collects.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("collect_confidence_level", md), DEFAULT_COLLECT_CONFIDENCE);
            
        VForm form = VForm.getNew(pref, "start");
        // A form name is set only when the preference defines a unique name format. Otherwise the
        // form keeps the name it was created with.
        if (form.getUniqueFormNameFormat() != null) {
            //For unique form names, use this approach.
            form.setName(mainFormName);
        }
        VBuiltInField field = 
            VBuiltInField.getNew(pref, getVBuiltInFieldType(), collectFieldName, inputMode);
        
        //Disable or enable the ability for interruption of prompt playback.
        boolean modal = config.getBooleanSettingValue("modal",
				false, md);
        field.setModal(modal);
        
        //Gets the complete form item name for use in hierarchical javascript 
        //calls. Requires a parent form name.
        field.setParentFormName(form.getCompleteFormName());
        // This complete name prefixes every shadow variable below, for example the field name
        // followed by "$.confidence".
        String completeFieldName = field.getCompleteFormItemName();

        //Initial prompt required for the collect element.
        VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("collect_initial_audio_group", 1);
        VAudio aud = null, initialAud = null;
        if (initialPrompt != null) {
            //Build the prompt for playback. If
        	//a disconfirmation audio group was specified, disconfirmation
        	//prompts are played back first, and then the initial prompt.
            initialAud = initialPrompt.constructAudio(md);
            if (disconfirmAud != null) {
                // The initial audio is appended to the disconfirm audio object itself, so that
                // object now carries both parts.
                disconfirmAud.add(initialAud);
                aud = disconfirmAud;
            } else {
                aud = initialAud;
            }
            
            field.setPromptCount(1, aud);
            
	        //build the no match logic.
			NoMatchPrompt nomatch = 
				new NoMatchPrompt(md, 
					"collect_nomatch_audio_group", "collect_max_nomatch_count", 
					getSubmitURL(), defaultMaxNomatch);
			field.add(nomatch.getEvent());

			//build the no input logic.
			NoInputPrompt noinput = 
				new NoInputPrompt(md,
					"collect_noinput_audio_group", "collect_max_noinput_count", 
					getSubmitURL(), defaultMaxNoinput);
			field.add(noinput.getEvent());

		    //see if there are any help messages.  If so, configure them.
		    List list = config.getAudioGroupList("collect_help_audio_group");
		    // An empty list means no help event is added to the field.
		    if (list.size() > 0) {
		    	HelpPrompt help = new HelpPrompt(md, "collect_help_audio_group");
		    	field.add(help.getEvent());
		    }
		    
            // get secure logging
            boolean secureLogging = 
                config.getBooleanSettingValue("secure_logging", 
                        false, md);
            
            //Submits the utterance, confidence and NBest results of the filled field.
            VAction finalAction = 
                VoiceElementUtil.getUtteranceInteractionAssignment(
                        completeFieldName + "$.utterance", 
                        completeFieldName + "$.inputmode", 
                        completeFieldName,
                        completeFieldName + "$.confidence", 
                        pref, secureLogging);
			// Gives completeNBestStr an empty starting value before the NBest script fills it in.
			finalAction.add(VAction.VAR, "completeNBestStr", "", true);
            finalAction.add(VAction.
                    getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
			finalAction.add(VAction.getNew(pref, VAction.VAR, "confidence", completeFieldName + "$.confidence", false));
			finalAction.add(VAction.VAR, "collect_confidence", completeFieldName + "$.confidence", false);
            // These names must match the request parameters read in the traversal methods:
            // confidence, collect_confidence and completeNBestStr.
            finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence collect_confidence completeNBestStr");
	        	
            //Adds additional entries to lanrenor_vxmlLog element for the current audio group. 
        	form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "collect_initial_audio_group", completeFieldName));
        	
            field.add(finalAction);
            
            form.add(field);
        
            vxml.add(form);
            
            // Saved so the next request can find the collected value under this field's complete
            // name.
            md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
            
            return elementDataCreatedStrBuff;
        } else {
            // By this point prior element data has already been removed and properties may already
            // have been added to the page. The exception is thrown after those side effects.
            throw new ElementException(
                "The collect_initial_audio_group is required for " + 
                md.getCurrentElement() + '.');
        }
    }

    /**
     * This is the confirm portion of the collect_confirm elements.
     * 
     * This method will prompt with configured confirm prompting
     * for the element in question (i.e. collect_confirm).  The input form takes in 
     * input from the caller and submits it back, same as the collect.
     */
    protected void promptForConfirm(VMain vxml, VoiceElementData md, int inputMode) throws VException, ElementException {
		VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;

        // Also sets state here, so this method leaves the element in confirm state even when it is
        // called directly.
        md.setScratchData("state", "confirm");
        
        //Set the confidence level for confirms.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIRM_CONFIDENCE);

		VForm form = VForm.getNew(pref, "start");
        if (form.getUniqueFormNameFormat() != null) {
            //For unique form names, use this approach.
            form.setName(confirmFormName);
        }
        
        VBuiltInField confirmField = 
        	VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, confirmFieldName, inputMode);
        
        // Disable or enable the ability for interruption of prompt playback.
        boolean modal = config.getBooleanSettingValue("modal",
				false, md);
        confirmField.setModal(modal);

        confirmField.setParentFormName(form.getCompleteFormName());
		String completeFieldName = confirmField.getCompleteFormItemName();
        
        //Initial audio group for the confirm element (collect_confirm)
        VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("confirm_initial_audio_group", 1);
        if (initialPrompt != null) {
            confirmField.setPromptCount(1, 
            initialPrompt.constructAudio(md));
            
	        //build the no match logic.
			NoMatchPrompt nomatch = 
				new NoMatchPrompt(md, 
					"confirm_nomatch_audio_group", "confirm_max_nomatch_count", 
					getSubmitURL(), defaultMaxNomatch);
			confirmField.add(nomatch.getEvent());

			//build the no input logic.
			NoInputPrompt noinput = 
				new NoInputPrompt(md, 
					"confirm_noinput_audio_group", "confirm_max_noinput_count", 
					getSubmitURL(), defaultMaxNoinput);
			confirmField.add(noinput.getEvent());

		    //see if there are any help messages.  If so, configure them.
		    List list = config.getAudioGroupList("confirm_help_audio_group");
		    if (list.size() > 0) {
		    	HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
                confirmField.add(help.getEvent());
		    }
            // Unlike the collect field, this call passes no secure-logging flag.
            confirmField.add(
                VoiceElementUtil.getUtteranceInteractionAssignment(
                        completeFieldName + "$.utterance",
                        completeFieldName + "$.inputmode",
                        completeFieldName,
                        completeFieldName + "$.confidence",
                        pref)
            );
            
            //Plays the yes audio group when the caller confirms.
			VoiceElementConfig.AudioGroup yesPG = 
				config.getAudioGroup("yes_audio_group", 1);
			// Yes audio is rendered only when the group exists. Its condition compares the field's
			// value to "true", the same value the traversal checks.
			if (yesPG != null) {
				VIfGroup ifg = VIfGroup.getNew(pref);
				ifg.add(
					MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true"),
					yesPG.constructAudio(md), 
					VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref));
                confirmField.add(ifg);
			}

			VAction finalAction = VAction.getNew(pref, VAction.VAR, "confirm_confidence", completeFieldName + "$.confidence", false);
            // The confirm_confidence name must match the parameter read in the confirm branch of
            // traverseCallFlowWithConfirm.
            finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence");

		    form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "confirm_initial_audio_group", completeFieldName));                        
            confirmField.add(finalAction);
			form.add(confirmField);
			
	        vxml.add(form);
			
			// Read back in addXmlBody on the next request to locate the caller's confirm answer.
			md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
        
        } else {
            throw new ElementException(
                "A confirm_initial_audio_group is required for " + 
                md.getCurrentElement() + '.');
        }
    }
    
    /**
     * The type of VBuiltInField to create for the collect field.
     */
    protected abstract int getVBuiltInFieldType();
    
    /**
     * Plays back any supplied done_audio_group audio groups in the configuration.
     * 
     * @throws VException
     * @throws ElementException
     */
    protected void promptForDone(VMain vxml, VoiceElementData md, VoiceElementConfig config) 
            throws VException, ElementException {
        VPreference pref = md.getPreference();
    	VForm form = VForm.getNew(pref, "start");
        if (form.getUniqueFormNameFormat() != null) {
            //For unique form names, use this approach.
            form.setName(doneFormName);
        }
        VBlock block = VBlock.getNew(pref);
        VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
        // Assumes done_audio_group exists. The caller checks this before calling.
        block.add(donePrompt.constructAudio(md));
        
        // we add logging to this query
        VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref);
        // Submits with no extra variables; the assignment above only records the audio group
        // interaction for the log.
        action.add(getSubmitURL(), "lanrenor_vxmlLog");
        block.add(action);
        
        form.add(block);
        vxml.add(form);
    }
}
