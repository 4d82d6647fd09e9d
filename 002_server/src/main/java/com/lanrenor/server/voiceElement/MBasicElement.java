/*
 * Generates voice pages for an element that collects one input and can ask the caller to confirm
 * it, spreading the exchange over several requests. Each request enters addXmlBody, which sets the
 * no-input timeout, handles the max-retry flags, works out the input mode and confirm answer, and
 * passes them to the subclass's traverseCallFlow. The two traverse methods keep their step in
 * scratch "state" and the generated field names in scratch data. They build pages through
 * promptForCollect, promptForConfirm and promptForDone, and return null to wait for the browser or
 * an exit state such as "done".
 */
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

public abstract class MBasicElement extends VoiceElementBase
{
	/**
	 * Fallback confidence thresholds and no-input timeout, used when the element's settings leave
	 * them unset.
	 */
	protected static final String DEFAULT_COLLECT_CONFIDENCE = "0.4";
	protected static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";
	protected static final String DEFAULT_NOINPUT_TIMEOUT = "5s";

	/**
	 * Scratch-data keys that hold the full names of the generated collect and confirm fields, so
	 * the next request knows which request parameter carries each answer.
	 */
	protected static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	protected static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";

	protected String mainFormName = "mainForm";
	protected String confirmFormName = "confirmForm";
	protected String doneFormName = "doneForm";

	protected String collectFieldName = "collect_fld";
	protected String confirmFieldName = "confirm_fld";

	public MBasicElement()
	{

	} 

	/**
	 * Runs on every request for the element and returns an exit state, or null when a page was
	 * added and the element waits for the browser's next submit.
	 */
	public String addXmlBody(
		VMain vxml,
		Hashtable reqParameters,
		VoiceElementData md
	) throws VException, ElementException
	{
		VoiceElementConfig config = md.getVoiceElementConfig();
		VProperty prop = vxml.getProperties();

		// Add the properties
		String timeout = config.getSettingValue("noinput_timeout", md); 
		// A missing or empty setting falls back to 5s. The property is added before the early
		// returns below, so it is present even when the element exits.
		if (timeout != null && !"".equals(timeout)) {
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout); 
		} else {
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}

		// The flags are checked in the order no-match, no-input, disconfirmed, so the first one
		// found wins. maxDisconfirmed is submitted by the page built in
		// traverseCallFlowWithConfirm when the disconfirm limit is reached.
		if (reqParameters.get("maxNoMatch") != null) {
			return "max_nomatch";
		}

		if (reqParameters.get("maxNoInput") != null) {
			return "max_noinput";
		}

		if (reqParameters.get("maxDisconfirmed") != null) {
			return "max_disconfirmed";
		}

		String inputmode = config.getSettingValue("inputmode",md);
		if (inputmode == null)
			inputmode = "both";

		// 1 = dtmf, 2 = voice, 3 = both
		int vInputMode = 3;
		// Any value other than dtmf or voice (case-insensitive), including a missing setting,
		// keeps 3; for example "DTMF" gives 1.
		if ("dtmf".equalsIgnoreCase(inputmode))
		{
			vInputMode = 1;
		}
		else if ("voice".equalsIgnoreCase(inputmode))
		{
			vInputMode = 2;
		}
		
		String state = (String) md.getScratchData("state");
		String confirmVal = null;
		
		// The confirm field name is stored only after a confirm page has been built, so confirmVal
		// stays null until then.
		String submittedConfirmFieldName = (String) md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
		
		if(submittedConfirmFieldName !=  null)
		{
			confirmVal = (String) reqParameters.get(submittedConfirmFieldName);
		}
		
		return traverseCallFlow(vxml, reqParameters, md, vInputMode, state, confirmVal);
	} // end addXmlBody
	
	/**
	 * Receives the values addXmlBody worked out; implementations can delegate to either traverse
	 * method below.
	 */
	protected abstract String traverseCallFlow(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
						int vInputMode, String state, String confirmVal) throws VException, ElementException;

	/**
	 * Two-step flow. When state is null it builds the collect page and returns null. On any later
	 * call it stores the submitted value and confidence as element data, plays the done audio if
	 * configured, and returns "done".
	 */
	protected String traverseCallFlowWithNoConfirm(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
												int vInputMode, String state, String confirmVal) throws VException, ElementException
	{
		String returnVal;
		VoiceElementConfig config = md.getVoiceElementConfig();
		// Comma-separated names of element data written earlier. They are carried forward so
		// promptForCollect can pass them to removePriorElementData before a new round.
		String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
		if(elementDataCreated == null)
			elementDataCreated = "";
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging){
			turnOnLogging = false;
		}
		StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
		
		if (state == null)
		{
			md.setScratchData("state", "collect");
			elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return null;
		} 
		else 
		{
			String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
			String collect = null;
			if(submittedMainFieldName != null)
			{
				collect = (String) reqParameters.get(submittedMainFieldName);
			}
			// This path reads "confidence", while the confirm path reads "collect_confidence"; the
			// submit built in promptForCollect sends both.
			String confidence = (String) reqParameters.get("confidence"); 
			String completeNBestStr = (String) reqParameters.get("completeNBestStr"); 

			md.setElementData("value", collect, 0, turnOnLogging);
			// With secure logging on, the real value is stored with logging off and a masked copy
			// is logged under value_secureLogging.
			if (secureLogging) {
				md.setElementData("value_secureLogging", "*****", 0, true);
				elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
			}
			
			md.setElementData("confidence", confidence, 2, true);
			md.setElementData("value_confidence", confidence, 2, true);
			// Unlike the secure-logging append, no trailing comma is added, giving for example
			// "value_secureLogging,value,confidence,value_confidence".
			elementDataCreatedStrBuff.append("value,confidence,value_confidence");

			if (completeNBestStr != null)
			{
				VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
			}

			config = md.getVoiceElementConfig();
			// The done page is built only when done_audio_group exists; "done" is returned either
			// way.
			VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
			if (donePrompt != null)
			{
				promptForDone(vxml, md, config);
			}
			
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			returnVal = "done";
		} 

		return returnVal;
	}

	/**
	 * Three-step flow kept in scratch "state". Null builds the collect page; "collect" stores the
	 * answer and builds the confirm page; "confirm" exits with "done" on a yes, or counts a
	 * disconfirm and collects again.
	 */
	protected String traverseCallFlowWithConfirm(VMain vxml, Hashtable reqParameters, VoiceElementData md, 
					int vInputMode, String state, String confirmVal) throws VException, ElementException
	{
		String returnVal;
		String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
		if(elementDataCreated == null)
			elementDataCreated = "";
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();

		boolean disconfirmLimitExists = false;
		// max_disconfirmed_count defaults to 3. A value of 0 or less turns the limit off, so
		// disconfirming never ends the element.
		int maxDisconfirm = 3;
		String maxDisconfirmStr =
		config.getSettingValue("max_disconfirmed_count", md);
		if (maxDisconfirmStr != null)
			maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
		if (maxDisconfirm > 0)
			disconfirmLimitExists = true;

		// The counter lives in scratch data as a string and is created as "0" on the first call
		// only.
		String disconfirmCountStr = (String) md.getScratchData("disconfirmCount");
		if (disconfirmCountStr == null)
			md.setScratchData("disconfirmCount", "0");

		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging){
			turnOnLogging = false;
		}
		StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
		
		if (state == null) 
		{
			md.setScratchData("state", "collect");
			elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return null;
		} 
		else if ("collect".equals(state))
		{
			String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
			String collect = null;
			if(submittedMainFieldName != null)
			{
				collect = (String) reqParameters.get(submittedMainFieldName);
			}
			String collectConfidence = (String) reqParameters.get("collect_confidence"); 
			String completeNBestStr = (String) reqParameters.get("completeNBestStr");

			md.setElementData("value", collect, 0, turnOnLogging);
			if (secureLogging) {
				md.setElementData("value_secureLogging", "*****", 0, true);
				elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
			}
			
			md.setElementData("value_confidence", collectConfidence, 2, true);
			elementDataCreatedStrBuff.append("value,value_confidence");

			if (completeNBestStr != null)
			{
				VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
			}
			
			// promptForConfirm sets this state again and records the confirm field name that the
			// next request's confirmVal is read from.
			md.setScratchData("state", "confirm");
			promptForConfirm(vxml, md, vInputMode);
			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return null;	
		}
		// Case when state is "confirm".
		else
		{
			// Any answer other than exactly "true", including null, counts as a disconfirmation.
			if ("true".equals(confirmVal))
			{
				md.setElementData("confirm_value", confirmVal, 3, true);
				md.setElementData("confirm_confidence", (String) reqParameters.get("confirm_confidence"), 2, true);
				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
				returnVal = "done";
			}
			// Else this means that it was disconfirmed.
			else
			{
				md.setElementData("confirm_value", confirmVal, 3, true);
				md.setElementData("confirm_confidence", (String) reqParameters.get("confirm_confidence"), 2, true);
				// With the default limit of 3, the third disconfirm raises the count from 2 to 3,
				// which equals maxDisconfirm, so the limit branch is taken.
				int disconfirmCount = Integer.parseInt(
						(String) md.getScratchData("disconfirmCount"));
				disconfirmCount++;
				md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
				VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);

				if (disconfirmLimitExists && disconfirmCount == maxDisconfirm)
				{
					// Without disconfirm audio the element exits at once. With audio, a page plays
					// it and submits maxDisconfirmed=true, which addXmlBody turns into
					// "max_disconfirmed" on the next request.
					if (disconfirmAud == null)
						return "max_disconfirmed";

					VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", pref);
					disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
					disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");

					VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode, disconfirmAud, disconfirmAction);
					return null;
				}

				// Below the limit, the next collect prompt starts with the disconfirm audio for
				// this count.
				md.setScratchData("state", "collect");
				elementDataCreatedStrBuff = promptForCollect(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);
				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
				// return null so we don't continue with the traversal; instead we
				// return to the browser
				return null;
			}
		}
		return returnVal;
	}
	
	/**
	 * Clears the previous round's element data, then adds a form holding one built-in field of the
	 * subclass's type. The field gets the initial prompt, no-match, no-input and optional help
	 * handlers, and a filled action that submits both confidence names and the N-best string.
	 * Returns a new, empty name buffer for this round.
	 */
	protected StringBuffer promptForCollect(VMain vxml, VoiceElementData md, int inputMode, 
								VAudio disconfirmAud, StringBuffer elementDataCreatedStrBuff) throws VException, ElementException
	{
		String elementDataCreated = elementDataCreatedStrBuff.toString(); 
		if(!"".equals(elementDataCreated))
			VoiceElementUtil.removePriorElementData(md, elementDataCreated);
		// The caller's buffer is replaced, so callers must reassign the returned buffer.
		elementDataCreatedStrBuff = new StringBuffer(16);

		// N-best is set only when speech is allowed (mode 2 or 3); a configured maxnbest of 0 or
		// less becomes 1.
		if (inputMode != 1)
		{
			VoiceElementConfig config = md.getVoiceElementConfig();
			VProperty prop = vxml.getProperties();
			int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
			if(maxNBest <= 0)
				maxNBest = 1;
			prop.add(VProperty.MAX_NBEST, Integer.toString(maxNBest));
		}
				
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();

		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;

		VoiceElementUtil.addConfidenceProperty(vxml, inputMode, 
					config.getSettingValue("collect_confidence_level", md), DEFAULT_COLLECT_CONFIDENCE);

		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
			form.setName(mainFormName);

		VBuiltInField field = VBuiltInField.getNew(pref, getVBuiltInFieldType(), collectFieldName, inputMode);
		
		boolean modal = config.getBooleanSettingValue("modal", false, md);
		field.setModal(modal);

		addSecureLogProperty(md, field);

		// The parent form is set before the complete name is read; that complete name is the one
		// submitted and saved in scratch data.
		field.setParentFormName(form.getCompleteFormName());
		String completeFieldName = field.getCompleteFormItemName();	
		VoiceElementConfig.AudioGroup initialPrompt = 
			config.getAudioGroup("collect_initial_audio_group", 1);

		VAudio aud = null;
		VAudio initialAud = null;
		if (initialPrompt != null)
		{
			initialAud = initialPrompt.constructAudio(md);
			// The initial prompt is appended to the disconfirm audio object itself, so a retry
			// plays the disconfirm message and then the question.
			if (disconfirmAud != null)
			{
				disconfirmAud.add(initialAud);
				aud = disconfirmAud;
			}
			else 
			{
				aud = initialAud;
			}
			field.setPromptCount(1, aud);
		}
		else	
		{
			// A missing initial audio group fails the element instead of producing a field with no
			// prompt.
			throw new ElementException("The collect_initial_audio_group is required"
					+ " for " + md.getCurrentElement() + '.');
		}

		// 3 is passed as the default maximum for both no-match and no-input.
		NoMatchPrompt nomatch = new NoMatchPrompt(md,
			"collect_nomatch_audio_group", "collect_max_nomatch_count",
			getSubmitURL(), defaultMaxNomatch);
		field.add(nomatch.getEvent());

		NoInputPrompt noinput = new NoInputPrompt(md,
			"collect_noinput_audio_group", "collect_max_noinput_count",
			getSubmitURL(), defaultMaxNoinput);
		field.add(noinput.getEvent());

		List list = config.getAudioGroupList("collect_help_audio_group");
		if (list.size() > 0)
		{
			HelpPrompt help = new HelpPrompt(md, "collect_help_audio_group");
			field.add(help.getEvent());
		}

		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		VAction finalAction = VoiceElementUtil.getUtteranceInteractionAssignment(
				completeFieldName + "$.utterance",
				completeFieldName + "$.inputmode",
				completeFieldName, 
				completeFieldName + "$.confidence",
				pref, secureLogging);
		// completeNBestStr starts empty and is followed by the N-best script chosen for the
		// browser type, before the submit sends it.
		finalAction.add(VAction.VAR, "completeNBestStr", "", true);
		finalAction.add(VAction.getNew(pref, VAction.SCRIPT, 
		MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
		finalAction.add(VAction.getNew(pref, VAction.VAR,
					"confidence",
					completeFieldName + "$.confidence", false));
		finalAction.add(VAction.VAR,
						"collect_confidence",
						completeFieldName + "$.confidence", false);
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence collect_confidence completeNBestStr");
		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "collect_initial_audio_group", completeFieldName));
		field.add(finalAction);

		form.add(field);
		vxml.add(form);

		// Saved last, so the next request's parameter lookup matches the page just built.
		md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
		return elementDataCreatedStrBuff;
	}

	/**
	 * Adds a yes/no form with its own confidence threshold, retry handlers and optional help. If
	 * yes_audio_group exists, it is played when the answer is true. The filled action submits
	 * confirm_confidence, and the field name is stored so addXmlBody can read the answer.
	 */
	protected void promptForConfirm(VMain vxml, VoiceElementData md,
				       int inputMode) throws VException, ElementException
	{
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();

		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;

		md.setScratchData("state", "confirm");
		
		VoiceElementUtil.addConfidenceProperty(vxml, inputMode, 
					config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIRM_CONFIDENCE);

		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
			form.setName(confirmFormName);

		VBuiltInField confirmField = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, confirmFieldName, inputMode);

		boolean modal = config.getBooleanSettingValue("modal", false, md);
		confirmField.setModal(modal);

		addSecureLogProperty(md, confirmField);

		confirmField.setParentFormName(form.getCompleteFormName());
		String completeFieldName = confirmField.getCompleteFormItemName();

		VoiceElementConfig.AudioGroup initialPrompt = 
			config.getAudioGroup("confirm_initial_audio_group", 1);
		if (initialPrompt != null)
				confirmField.setPromptCount(1, initialPrompt.constructAudio(md));
		else
			throw new ElementException("A confirm_initial_audio_group is required"
						+ " for " + md.getCurrentElement() + '.');

		NoMatchPrompt nomatch = new NoMatchPrompt(md,
			"confirm_nomatch_audio_group", "confirm_max_nomatch_count",
			getSubmitURL(), defaultMaxNomatch);
		confirmField.add(nomatch.getEvent());

		NoInputPrompt noinput = new NoInputPrompt(md,
			"confirm_noinput_audio_group", "confirm_max_noinput_count",
			getSubmitURL(), defaultMaxNoinput);
		confirmField.add(noinput.getEvent());

		List list = config.getAudioGroupList("confirm_help_audio_group");
		if (list.size() > 0)
		{
			HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
			confirmField.add(help.getEvent());
		}

		confirmField.add(VoiceElementUtil.getUtteranceInteractionAssignment(
				completeFieldName + "$.utterance",
				completeFieldName + "$.inputmode",
				completeFieldName, 
				completeFieldName + "$.confidence",
				pref));

		VoiceElementConfig.AudioGroup yesPG = 
			config.getAudioGroup("yes_audio_group", 1);
		if (yesPG != null)
		{
			VIfGroup ifg = VIfGroup.getNew(pref);
			ifg.add(MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true"),
				yesPG.constructAudio(md),
				VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref));
			confirmField.add(ifg);
		}

		VAction finalAction = VAction.getNew(pref, VAction.VAR,
				"confirm_confidence",
				completeFieldName + "$.confidence", false);
		finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence");

		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "confirm_initial_audio_group", completeFieldName));
		confirmField.add(finalAction);
		form.add(confirmField);
		vxml.add(form);

		md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
	}

	/**
	 * Supplies the built-in field type for the collect field, so each subclass can collect a
	 * different kind of input.
	 */
	protected abstract int getVBuiltInFieldType();

	//done prompt 
	protected void promptForDone(VMain vxml, VoiceElementData md, VoiceElementConfig config) 
			throws VException, ElementException
	{
		VPreference pref = md.getPreference();
		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
			form.setName(doneFormName);

		VBlock block = VBlock.getNew(pref);

		VoiceElementConfig.AudioGroup donePrompt = 
			config.getAudioGroup("done_audio_group", 1);
		block.add(donePrompt.constructAudio(md));

		VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment(
			"done_audio_group", pref);
		action.add(getSubmitURL(), "lanrenor_vxmlLog");
		block.add(action);
		form.add(block);
		vxml.add(form);
	}

	/**
	 * Sets the field's secure-logging property to "true" or "false" from the secure_logging
	 * setting, creating the property holder when the field has none. Any exception is printed and
	 * not rethrown, so page building continues.
	 */
	protected static void addSecureLogProperty(VoiceElementData md, VBuiltInField field)
	{
		VPreference pref = md.getPreference();
		VoiceElementConfig config = md.getVoiceElementConfig();
		boolean secureLogging = false;
			
		try
		{
			secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
			VProperty fieldProp = field.getProperties();
			if(fieldProp == null){
				fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging", secureLogging ? "true" : "false");
				field.setProperties(fieldProp);
			}else {
				fieldProp.add("com.cisco.secureLogging", secureLogging ? "true" : "false");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}	
} // end class MBasicElement
