/*
 * Defines a voice element that collects a number from the caller. It describes its settings, audio
 * groups, exit states and element data for configuration, and renders VoiceXML in addXmlBody.
 * addXmlBody works over two requests that share scratch data. The first request builds a form
 * around a built-in number field and stores the field's complete name in scratch data. A later
 * request reads the value under that name, records value and confidence as element data, may add a
 * done prompt, and returns "done".
 */
package com.lanrenor.server.voiceElement.number;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.IfCondition;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VIfGroup;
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

public class MBasicNumber
	extends VoiceElementBase
	implements LanrenorElement
{

	protected final static String FORM_NAME = "numberForm";
	protected final static String DONE_FORM_NAME = "numberDoneForm";
	private final static String FIELD_NAME = "number_capture_fld";
	/**
	 * Scratch-data key holding the complete field name between the rendering request and the
	 * submitting request.
	 */
	private final static String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
	/**
	 * Passed to addConfidenceProperty as the fallback when number_confidence_level has no value.
	 */
	private final static String DEFAULT_CONFIDENCE = "0.4";
	private final static String DEFAULT_NOINPUT_TIMEOUT = "5s";
	private final static String DEFAULT_OVERLAY_INTERVAL = "1000ms";

	public String getElementName()
	{
		return "Number";
	}

	public String getDescription()
	{
		return "The Number voice element captures a natural number (which can include a decimal) entered by the caller.";
	}

	public String getDisplayFolderName()
	{
		return "Number Capture";
	}

	public Setting[] getSettings() throws ElementException
	{
		// Slots are filled by fixed index, and getAudioGroups reads s[0] as the inputmode setting,
		// so reordering these entries changes which setting the dependencies point at.
		Setting[] s = new Setting[10];
		s[0] =
			new Setting(Setting.INPUTMODE);
		s[1] =
			new Setting(Setting.NOINPUT_TIMEOUT);
		s[2] =
			new Setting(
						"max_noinput_count",
						"Number Max NoInput Count",
						"The maximum number of noinput events allowed during "
						+ "number capture. Possible values: int >= 0. "
						+ "0 = infinite noinputs. Default = 3.",
						true,
						true,
						true,
						new Integer(0),
						null);
		s[3] =
			new Setting(
						"max_nomatch_count",
						"Number Max NoMatch Count",
						"The maximum number of nomatch events allowed during "
						+ "number capture. Possible values: int >= 0. "
						+ "0 = infinite nomatches. Default = 3. ",
						true,
						true,
						true,
						new Integer(0),
						null);
		s[4] =
			new Setting(
						"number_confidence_level",
						"Number Confidence Level",
						"The confidence level threshold to use during "
						+ "number capture. Possible values: "
						+ "decimal (0.0 - 1.0). Default = 0.40. ",
						true,
						true,
						true,
						new Float(0f),
						new Float(1f));
		s[5] =
			new Setting(
						"modal",
						"Disable Hotlinks",
						"Whether or not to disable all Hotlink elements "
						+ "and Local Hotlinks for the duration of this element.",
						true,
						true,
						true,
						Setting.BOOLEAN);
		s[6] =
			new Setting(
						"secure_logging",
						"Secure Logging",
						"Whether or not to enable logging of potentially sensitive data "
						+ "of the Number element. If set to true, the element's potentially "
						+ "sensitive data will not log. Default = false.",
						true,
						true,
						true,
						Setting.BOOLEAN);
		s[7] =
			new Setting(
						"maxnbest",
						"Maxnbest",
						"Specifies the maximum number of speech recognition "
						+ "results that can be generated per voice input. "
						+ "Possible values: int >= 1. Default = 1.",
						true,
						true,
						true,
						Integer.valueOf(1),
						null);
		s[8] =
			new Setting(
						"dtmf_overlay",
						"DTMF Overlay",
						"Generates random DTMF Digits tone at random duration while DTMF recognition in progress",
						true,
						true,
						true, Setting.BOOLEAN);
		s[9] =
			new Setting(
						"dtmf_overlay_interval",
						"DTMF Overlay Interval",
						"Time Interval (in ms) between two DTMF tones generation (+-25% of mentioned duration, e.g. between 750ms - 1250ms for 1000ms)",
						true,
						true,
						true, Setting.STRING);
		// Defaults are assigned by the same indexes, so each line must stay aligned with the slot
		// it configures.
		s[0].setDefaultValue("both");
		s[1].setDefaultValue("5s");
		s[2].setDefaultValue("3");
		s[3].setDefaultValue("3");
		s[4].setDefaultValue("0.40");
		s[5].setDefaultValue("false");
		s[6].setDefaultValue("false");
		s[7].setDefaultValue("1");
		s[8].setDefaultValue("false");
		s[9].setDefaultValue("1000ms");

		Dependency d1 =
			new Dependency(
						   s[0].getRealName(),
						   "both",
						   Dependency.EQUAL);
		Dependency d2 =
			new Dependency(
						   s[0].getRealName(),
						   "voice",
						   Dependency.EQUAL);
		Dependency d3 = new Dependency(
						   s[0].getRealName(),
						   "dtmf",
						   Dependency.EQUAL);
		Dependency d4 = new Dependency(
						   s[8].getRealName(),
						   "true",
						   Dependency.EQUAL);
		// d5 holds the inputmode dependencies for both and voice, d6 those for both and dtmf, and
		// d7 the one on dtmf_overlay being true.
		Dependency[] d5 = { d1, d2 };
		Dependency[] d6 = { d1, d3 };
		Dependency[] d7 = {d4};



		// Confidence and maxnbest get the both/voice dependencies, dtmf_overlay gets the both/dtmf
		// ones, and the overlay interval depends only on dtmf_overlay.
		s[4].setDependencies(d5);
		s[7].setDependencies(d5);
		s[8].setDependencies(d6);
		s[9].setDependencies(d7);

		return s;
	}

	public String[] getAudioGroupDisplayOrder()
	{
		// These names must match the keys put into the map by getAudioGroups: "Number Capture" and
		// "End".
		String[] ags = new String[2];
		ags[0] = "Number Capture";
		ags[1] = "End";
		return ags;
	}

	public HashMap getAudioGroups() throws ElementException
	{
		HashMap h = new HashMap(2);

		// Index 3 is the help group, which receives inputmode dependencies further down.
		AudioGroup[] ag1 = new AudioGroup[4];
		ag1[0] =
			new AudioGroup(
						   "initial_audio_group",
						   "Number Initial",
						   "This audio group will be played on entry into the voice element.",
						   true,
						   true);
		ag1[1] =
			new AudioGroup(
						   "nomatch_audio_group",
						   "Number NoMatch",
						   "This audio group will be played when the caller enters an invalid number.",
						   false,
						   false);
		ag1[2] =
			new AudioGroup(
						   "noinput_audio_group",
						   "Number NoInput",
						   "This audio group will be played when the caller does not respond to the prompt to enter a number.",
						   false,
						   false);
		ag1[3] =
			new AudioGroup(
						   "help_audio_group",
						   "Number Help",
						   "This audio group will be played when the caller says 'help' after being prompted to enter a number.",
						   false,
						   false);
		h.put("Number Capture", ag1);

		AudioGroup[] fin1 = new AudioGroup[1];
		fin1[0] = new AudioGroup(AudioGroup.DONE);
		h.put("End", fin1);

		// Modify the Help audio group dependencies, so it only appears
		// when the input mode is voice or both.
		Setting[] s = getSettings();
		Dependency d1 =
			new Dependency(
						   s[0].getRealName(),
						   "both",
						   Dependency.EQUAL);
		Dependency d2 =
			new Dependency(
						   s[0].getRealName(),
						   "voice",
						   Dependency.EQUAL);
		Dependency[] d3 = { d1, d2 };

		ag1[3].setDependencies(d3);

		return h;
	}

	public ExitState[] getExitStates() throws ElementException
	{
		// addXmlBody returns the matching strings "done", "max_nomatch" and "max_noinput" to leave
		// the element.
		ExitState[] es = new ExitState[3];
		es[0] = new ExitState(ExitState.DONE);
		es[1] = new ExitState(ExitState.MAX_NOMATCH);
		es[2] = new ExitState(ExitState.MAX_NOINPUT);
		return es;
	}

	public ElementData[] getElementData() throws ElementException
	{
		ElementData[] ed = new ElementData[2];
		ed[0] = new ElementData(ElementData.VALUE);
		ed[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		return ed;
	}

	/**
	 * Returns an exit state name when the element should exit, or null after adding a capture form
	 * to vxml.
	 */
	public String addXmlBody(
		VMain vxml,
		Hashtable reqParameters,
		VoiceElementData md)
		throws VException, ElementException
	{
		VoiceElementConfig vec = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();
		// This is null on the first visit because the key is only written at the end of the
		// rendering pass, so numberCaptureField also stays null then.
		String submittedMainFieldName =
			(String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		String numberCaptureField = null;
		if (submittedMainFieldName != null)
		{
			numberCaptureField =
				(String) reqParameters.get(submittedMainFieldName);
		}
		String confidence = (String) reqParameters.get("confidence");
		String completeNBestStr =
			(String) reqParameters.get("completeNBestStr");

		// A comma-separated list of element data names written by an earlier visit. Null is
		// normalised to "" so the later emptiness test works.
		String elementDataCreated =
			md.getElementData(
				md.getCurrentElement(),
				"element_data_created");
		if (elementDataCreated == null)
		{
			elementDataCreated = "";
		}

		VProperty prop = vxml.getProperties();
		// The timeout property is added before the early returns below, falling back to 5s when
		// the setting is unset.
		String timeout = vec.getSettingValue("noinput_timeout", md);
		if (timeout == null)
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}

		// These parameters are checked before any submitted value, so a request carrying
		// maxNoMatch exits with max_nomatch and records no value.
		if (reqParameters.get("maxNoMatch") != null)
		{
			return "max_nomatch";
		}
		if (reqParameters.get("maxNoInput") != null)
		{
			return "max_noinput";
		}
		boolean secureLogging =
			vec.getBooleanSettingValue("secure_logging", false, md);
		// turnOnLogging is the inverse of secure_logging and is used as the log flag for the
		// captured value and the n-best data.
		boolean turnOnLogging = true;

		if (secureLogging)
		{
			turnOnLogging = false;
		}

		// submit block
		if (numberCaptureField != null || completeNBestStr != null)
		{
			StringBuffer elementDataCreatedStrBuff =
				new StringBuffer(elementDataCreated);

			md.setElementData(
				"value",
				numberCaptureField,
				2,
				turnOnLogging);
			// With secure logging the real value is stored unlogged, and a masked copy "*****" is
			// stored and logged under value_secureLogging.
			if (secureLogging)
			{
				md.setElementData(
					"value_secureLogging",
					"*****",
					0,
					true);
				elementDataCreatedStrBuff.append("value_secureLogging").append(
					",");
			}
			md.setElementData(
				"confidence",
				confidence,
				2,
				true);
			md.setElementData(
				"value_confidence",
				confidence,
				2,
				true);

			// Starting from an empty list with secure logging on, the buffer ends as
			// "value_secureLogging,value,confidence,value_confidence", naming what a later visit
			// must remove.
			elementDataCreatedStrBuff.append(
				"value,confidence,value_confidence");

			if (completeNBestStr != null)
			{
				VoiceElementUtil.parseAndLogCompleteNBestStr(
					completeNBestStr,
					md,
					elementDataCreatedStrBuff,
					turnOnLogging);
			}

			// The done audio group is optional. Without it no VoiceXML is added, and the element
			// simply returns "done".
			VoiceElementConfig.AudioGroup donePrompt =
				vec.getAudioGroup("done_audio_group",
								  1);
			if (donePrompt != null)
			{
				VForm form = VForm.getNew(pref, "start");
				// The fixed form name is applied only when a unique naming format is configured.
				// The same check guards the capture form below.
				if (form.getUniqueFormNameFormat() != null)
				{
					form.setName(DONE_FORM_NAME);
				}
				VBlock block = VBlock.getNew(pref);
				block.add(donePrompt.constructAudio(md));

				VAction action =
					VoiceElementUtil.getAudioGroupInteractionAssignment(
						"done_audio_group",
						pref);
				// After playing the done audio, the block submits lanrenor_vxmlLog so the
				// interaction log reaches the server.
				action.add(getSubmitURL(), "lanrenor_vxmlLog");
				block.add(action);
				
				form.add(block);
				vxml.add(form);
			}

			VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
			return new String("done");
		}

		// On a fresh capture pass, element data left by an earlier visit is removed, and the list
		// is reset so an empty list is stored at the end.
		if (!"".equals(elementDataCreated))
		{
			VoiceElementUtil.removePriorElementData(md, elementDataCreated);
			elementDataCreated = "";
		}
		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null)
		{
			form.setName(FORM_NAME);
		}
		VBuiltInField field = null;
		// An unset inputmode falls back to the recognition setting.
		String inputmode = vec.getSettingValue("inputmode", md);
		if (inputmode == null)
		{
			inputmode = vec.getSettingValue("recognition", md);
		}
		int inputModeVar;
		VoiceElementUtil.addConfidenceProperty(vxml,
											   inputmode,
											   vec.getSettingValue(
				"number_confidence_level",
				md),
											   DEFAULT_CONFIDENCE);

		// inputModeVar is 1 for dtmf and 2 for voice or asr. It is 3 for anything else, including
		// both, null or an unknown value, which all get a DTMF-and-voice field.
		if ("dtmf".equalsIgnoreCase(inputmode))
		{
			field =
				VBuiltInField.getNew(pref,
									 VBuiltInField.NUMBER,
									 FIELD_NAME,
									 VBuiltInField.DTMF);
			inputModeVar = 1;
		}
		else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode))
		{
			field =
				VBuiltInField.getNew(pref,
									 VBuiltInField.NUMBER,
									 FIELD_NAME,
									 VBuiltInField.VOICE);
			inputModeVar = 2;
		}
		else
		{
			field =
				VBuiltInField.getNew(pref,
									 VBuiltInField.NUMBER,
									 FIELD_NAME,
									 VBuiltInField.DTMF_AND_VOICE);
			inputModeVar = 3;
		}

		boolean modal = vec.getBooleanSettingValue("modal", false, md);
		field.setModal(modal);
		VProperty fieldProp = field.getProperties();
		// The secure-logging flag is written into the field's properties, creating a property set
		// when the field has none.
		if (fieldProp == null)
		{
			fieldProp =
				VProperty.getNew(pref,
								 "com.cisco.secureLogging",
								 secureLogging ? "true" : "false");
			field.setProperties(fieldProp);
		}
		else
		{
			fieldProp.add("com.cisco.secureLogging",
						  secureLogging ? "true" : "false");
		}
		// Only an exact "voice" skips the overlay properties, so "asr" and "both" still get
		// com.cisco.dtmfoverlay.
		if (!"voice".equalsIgnoreCase(inputmode))
		{
			boolean dtmfOverlay =
				vec.getBooleanSettingValue("dtmf_overlay", false, md);
			if (fieldProp == null)
			{
				fieldProp =
					VProperty.getNew(pref,
									 "com.cisco.dtmfoverlay",
									 dtmfOverlay ? "true" : "false");
				field.setProperties(fieldProp);
			}
			else
			{
				fieldProp.add("com.cisco.dtmfoverlay",
							  dtmfOverlay ? "true" : "false");
			}
			// The interval property is added only when the overlay is on, taken as the raw
			// dtmf_overlay_interval setting.
			if (dtmfOverlay)
			{
				fieldProp.add("com.cisco.dtmfoverlayinterval",
							  vec.getSettingValue("dtmf_overlay_interval", md));
			}

		}
		// N-best applies only when voice is allowed. A configured 0 or negative maxnbest is raised
		// to 1, for example 0 becomes 1.
		if (inputModeVar != 1)
		{
			int maxNBest =
				vec.getIntSettingValue("maxnbest", 1, md);
			if (maxNBest <= 0)
			{
				maxNBest = 1;
			}
			MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
		}
		// The complete item name read next is what the submit script, the if-condition, the log
		// action and the scratch data all refer to.
		field.setParentFormName(form.getCompleteFormName());
		String completeFieldName = field.getCompleteFormItemName();

		// initial prompt
		VoiceElementConfig.AudioGroup initialPrompt =
			vec.getAudioGroup("initial_audio_group",
							  1);
		// The initial prompt is mandatory. Without it the element fails with an ElementException
		// instead of rendering a silent field.
		if (initialPrompt != null)
		{
			field.setPromptCount(1, initialPrompt.constructAudio(md));
		}
		else
		{
			throw new ElementException(
				"The initial audio group is required for "
				+ md.getCurrentElement()
				+ ".");
		}

		// nomatch prompt
		NoMatchPrompt nomatch =
			new NoMatchPrompt(md,
							  "nomatch_audio_group",
							  "max_nomatch_count",
							  getSubmitURL(),
							  3);
		field.add(nomatch.getEvent());

		// noinput prompt
		NoInputPrompt noinput =
			new NoInputPrompt(md,
							  "noinput_audio_group",
							  "max_noinput_count",
							  getSubmitURL(),
							  3);
		field.add(noinput.getEvent());

		// A help handler is attached only when at least one help audio group is configured.
		List list = vec.getAudioGroupList("help_audio_group");
		if (list.size() > 0)
		{
			HelpPrompt help =
				new HelpPrompt(md, "help_audio_group");
			field.add(help.getEvent());
		}

		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
		form.add(field);


		// Declares completeNBestStr and fills it with the browser-specific n-best script. It then
		// copies the field's confidence and submits both together with lanrenor_vxmlLog.
		VAction submitAction =
			VAction.getNew(pref,
						   VAction.VAR,
						   "completeNBestStr",
						   "",
						   true);
		submitAction.add(VAction.getNew(pref,
										VAction.SCRIPT,
										MiscVoiceElementUtil.getNBestScript(
				pref.getBrowserType())));
		submitAction.add(VAction.getNew(pref,
										VAction.VAR,
										"confidence",
										completeFieldName + "$.confidence",
										false));
		submitAction.add(getSubmitURL(),
						 "lanrenor_vxmlLog confidence completeNBestStr");
		
		// Resetting the field variable to undefined before throwing nomatch lets the form revisit
		// the field under the nomatch handler.
		VAction throwNomatch =
			VAction.getNew(pref,
						   VAction.ASSIGN,
						   completeFieldName,
						   "undefined",
						   false);
		throwNomatch.add(VAction.THROW,
						 VAction.NOMATCH);

		// Logs utterance, input mode, value and confidence, then runs the submit action.
		VAction logAction = VoiceElementUtil.getUtteranceInteractionAssignment(
			completeFieldName + "$.utterance",
			completeFieldName + "$.inputmode",
			completeFieldName,
			completeFieldName + "$.confidence",
            pref,
            secureLogging);
		logAction.add(submitAction);
		VIfGroup checkValueIfGroup =
			VIfGroup.getNew(pref);
		// A value of "." or an empty value is treated as a nomatch
		IfCondition cond =
			new IfCondition(completeFieldName,
							IfCondition.EXPRESSION,
							IfCondition.EQUALS,
							".",
							true);
		cond.addORCondition(completeFieldName, IfCondition.EXPRESSION, IfCondition.EQUALS,
			"", true);
		// The first branch rejects the value. Any other result, for example "12.5", takes the else
		// branch and is logged and submitted.
		checkValueIfGroup.add(cond, null, throwNomatch);
		checkValueIfGroup.add(null, logAction);
		field.add(checkValueIfGroup);

		vxml.add(form);
		// Stores the element data list for this pass, which is empty if earlier data was removed
		// above.
		VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreated, md);
		// Saving the complete field name lets the next request find the captured value among the
		// request parameters.
		md.setScratchData(
			SUBMIT_MAIN_FIELD_NAME_SCRATCH,
			completeFieldName);

	
		// Null means no exit state yet: the caller is served the capture form.
		return null;
	}
}
