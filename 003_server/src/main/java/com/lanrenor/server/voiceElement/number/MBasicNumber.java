/*
 * Captures a number from the caller over two requests. The settings, audio groups, exit states and
 * element data declared here describe the element to its host, and addXmlBody does the work. On
 * the first request, addXmlBody builds a VoiceXML form with a number field, prompts and event
 * handlers, and stores the field's complete name in scratch data. The form's submit sends back the
 * value, its confidence and an n-best string. On that second request the results are stored as
 * element data, optional done audio is played, and done is returned, unless a maxNoMatch or
 * maxNoInput flag ends the element first.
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

/**
 * The Basic Number element collects a Number
 * voice data input.
 *
 */
public class MBasicNumber extends VoiceElementBase implements LanrenorElement
{	
	/**
	 * setName is called with these names only when the form reports a unique form name format.
	 */
	protected static final String FORM_NAME = "numberForm";
	protected static final String DONE_FORM_NAME = "numberDoneForm";
	
	private static final String FIELD_NAME = "number_capture_fld";
	
	/**
	 * Scratch key under which the first pass stores the field's complete name, so the second pass
	 * knows which request parameter carries the captured number.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";	
	
	/**
	 * Fallbacks: the confidence is handed to addConfidenceProperty next to the configured level,
	 * and the timeout is used when noinput_timeout has no value.
	 */
	private static final String DEFAULT_CONFIDENCE = "0.4";
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
	
	public String getElementName()
	{
		return "Number";
	}

	public String getDescription()
	{
		return "The Number voice element captures a natural number " +
				"(which can include a decimal) entered by the caller.";
	}
	
	public String getDisplayFolderName()
	{
		return "Number Capture";	
	}
	
	
	/**
	 * Index order matters: getAudioGroups reads settingArray[0] to get the inputmode setting's
	 * real name.
	 */
	public Setting[] getSettings() throws ElementException
	{

		Setting[] settingArray = new Setting[8];
		// predefined inputmode setting
		settingArray[0] = new Setting(Setting.INPUTMODE);

		// predefined noinput timeout setting
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		// The two trailing values line up with the range stated in each description, such as 0
		// with no upper value for the counts and 0.0 to 1.0 for the confidence level.
		settingArray[2] = new Setting("max_noinput_count", "Number Max NoInput Count", "The maximum number of noinput events allowed during " +
																			"number capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", 
																true, true, true,
																new Integer(0), null);
		settingArray[3] = new Setting("max_nomatch_count", "Number Max NoMatch Count", "The maximum number of nomatch events allowed during " +
																			"number capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ", 
																true, true, true,
																new Integer(0), null);
		settingArray[4] = new Setting("number_confidence_level", "Number Confidence Level", "The confidence level threshold to use during " +
																			"number capture. Possible values: decimal (0.0 - 1.0). Default = 0.40. ", 
																true, true, true,
																new Float(0.0f), new Float(1.0f));
		settingArray[5] = new Setting("modal", "Disable Hotlinks", "Whether or not to disable all Hotlink elements and Local Hotlinks " +
																	"for the duration of this element.",
																true, true, true, Setting.BOOLEAN);																

		settingArray[6] = new Setting("secure_logging", "Secure Logging", "Whether or not to enable logging of potentially " +
													"sensitive data of the Number element. If set to true, the " +
													"element's potentially sensitive data will not log. Default = false.", 
																true, true, true,
																Setting.BOOLEAN);

		settingArray[7] = new Setting("maxnbest", "Maxnbest", "Specifies the maximum number of speech recognition results that can be generated " +
														"per voice input." + " Possible values: int >= 1. Default = 1.", 
																true, true, true,
																Integer.valueOf(1), null);
		// Defaults are stored as strings; inputmode defaults to both, which addXmlBody also falls
		// back to for any value other than dtmf, voice or asr.
		settingArray[0].setDefaultValue("both");
		settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("0.40");
		settingArray[5].setDefaultValue("false");
		settingArray[6].setDefaultValue("false");
		settingArray[7].setDefaultValue("1");

		Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency depArray1[] = {d1, d2};
		settingArray[4].setDependencies(depArray1);//number_confidence_level setting only applies when inputmode is both or voice.
		settingArray[7].setDependencies(depArray1);//the maxnbest setting only applies when inputmode is both or voice.
		return settingArray;
	}
	
	
	
	/**
	 * These names must match the keys that getAudioGroups puts into its map.
	 */
	public String[] getAudioGroupDisplayOrder()
	{
		String[] displayOrder = new String[2];
		displayOrder[0] = "Number Capture";
		displayOrder[1] = "End";
		
		return displayOrder;
	}

	/**
	 * Only the initial group is created with both flags true; addXmlBody throws if it is missing
	 * and reads the nomatch, noinput and help groups through its prompt helpers.
	 */
	public HashMap/*<group name,AudioGroup[]>*/ getAudioGroups() throws ElementException
	{
		HashMap/*<group name,AudioGroup[]>*/ groups = new HashMap/*<group name,AudioGroup[]>*/(2);
		AudioGroup[] audioGroupArray = new AudioGroup[4];
		audioGroupArray[0] = new AudioGroup("initial_audio_group", "Number Initial", "This audio group will be played on entry into the voice element.", true, true);
		audioGroupArray[1] = new AudioGroup("nomatch_audio_group", "Number NoMatch", "This audio group will be played when the caller enters an invalid number.",false, false);
		audioGroupArray[2] = new AudioGroup("noinput_audio_group", "Number NoInput", "This audio group will be played when the caller does not respond to the prompt " +
																"to enter a number.", false, false);
		audioGroupArray[3] = new AudioGroup("help_audio_group", "Number Help", "This audio group will be played when the caller says 'help' after being prompted " +
																	"to enter a number.", false, false);
		groups.put("Number Capture", audioGroupArray);
		
		AudioGroup[] endArray = new AudioGroup[1];
		// predefined end audio group
		endArray[0] = new AudioGroup(AudioGroup.DONE);
		groups.put("End", endArray);

		// The settings are rebuilt here only to read the inputmode setting's real name for the
		// help group's dependency.
		Setting[] settingArray = getSettings();
		Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency depArray1[] = {d1, d2};
		audioGroupArray[3].setDependencies(depArray1);//help_audio_group audio group only applies when inputmode is both or voice.
		
		return groups;
	}

	
	/**
	 * addXmlBody ends the element by returning done, max_nomatch or max_noinput.
	 */
	public ExitState[] getExitStates() throws ElementException
	{
		ExitState[] exitStateArray = new ExitState[3];
		
		exitStateArray[0] = new ExitState(ExitState.DONE);
		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
		
		return exitStateArray;
	}
	
	/**
	 * The second pass of addXmlBody sets value and value_confidence, and also a separate
	 * confidence entry.
	 */
	public ElementData[] getElementData() throws ElementException
	{
		ElementData[] elementDataArray = new ElementData[2];
		
		elementDataArray[0] = new ElementData(ElementData.VALUE);
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		
		return elementDataArray;
	}
	
	
	/**
	 * The pass is chosen by what arrived: with no captured value and no n-best string the form is
	 * built, and with either one present the caller's input is stored. The noinput timeout
	 * property is added on every request, before any early return.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md)
						throws VException, ElementException
	{		
		VoiceElementConfig config = md.getVoiceElementConfig();
		
		VPreference pref = md.getPreference();
		
		// Null on the first request because nothing is stored yet, so numberCaptureField stays
		// null until the submit arrives.
		String submittedMainFieldName = (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		String numberCaptureField = null;
		if (submittedMainFieldName != null)
		{
			numberCaptureField = (String)reqParameters.get(submittedMainFieldName);
		}
		String confidence = (String)reqParameters.get("confidence");
		String completeNBestStr = (String)reqParameters.get("completeNBestStr");
		
		// Comma-separated list of element data names written earlier by this element; null becomes
		// empty so the emptiness check and later appends work.
		String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
		if(elementDataCreated == null)
		{
			elementDataCreated = "";
		}
		
		VProperty prop = vxml.getProperties();	
		
		String timeout = config.getSettingValue("noinput_timeout", md);
		if(timeout == null)
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}
		
		
		
		//Check if we reached maxNoMatch or maxNoInput. If so we return different exitStates not audio.
		//maxNoMatch
		if(reqParameters.get("maxNoMatch")!=null)
		{
			return "max_nomatch";
		}
		//maxNoInput
		if(reqParameters.get("maxNoInput")!=null)
		{
			return "max_noinput";
		}
		
		
		
		// Secure logging inverts this flag, which is passed when the value and the n-best results
		// are stored.
		boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
		boolean turnOnLogging = true;
		if(secureLogging)
		{
			turnOnLogging = false;
		}
		
		
		// First pass. Element data listed from an earlier visit is removed first, so a re-entered
		// element does not keep a stale value or confidence.
		if(numberCaptureField == null && completeNBestStr == null)
		{
			if (!"".equals(elementDataCreated))
			{
				VoiceElementUtil.removePriorElementData(md, elementDataCreated);
				elementDataCreated = "";
			}
			
			String inputmode;
			VForm form = VForm.getNew(pref, "start");
			if(form.getUniqueFormNameFormat() != null)
			{
				form.setName(FORM_NAME);
			}
			
			VBuiltInField field = null;
			inputmode = config.getSettingValue("inputmode", md);
			
			
			
		    // A null inputmode falls back to the recognition setting; if both are null the chain
		    // below picks both modes.
		    if(inputmode == null)
			{
				inputmode =config.getSettingValue("recognition", md); 
			}
			
	
			// 1 = dtmf, 2 = voice, 3 = both
			int inputModeVar = 3;
			VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("number_confidence_level", md), DEFAULT_CONFIDENCE);
			if ("dtmf".equalsIgnoreCase(inputmode))
			{
				field = VBuiltInField.getNew(pref, VBuiltInField.NUMBER, FIELD_NAME, VBuiltInField.DTMF);
				inputModeVar = 1;
			}
			else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode))
			{
				field = VBuiltInField.getNew(pref, VBuiltInField.NUMBER, FIELD_NAME, VBuiltInField.VOICE);
				inputModeVar = 2;
			} 
			else
			{
				field = VBuiltInField.getNew(pref, VBuiltInField.NUMBER, FIELD_NAME, VBuiltInField.DTMF_AND_VOICE);
			}
	
			
			boolean modal = config.getBooleanSettingValue("modal", false, md);
			
			field.setModal(modal);

			// maxnbest is applied only when voice can be used; a configured 0 or negative value is
			// clamped to 1, so -2 becomes 1.
			if(inputModeVar != 1)
			{
				//set maxnbest
				int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
				if (maxNBest <= 0)
					maxNBest = 1;
				MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
			}
			
			
			
			// The parent form is set first, then the complete item name is read; that name is
			// reused by the log block, the value check, the log assignment and the scratch key.
			field.setParentFormName(form.getCompleteFormName());			
			String completeFieldName = field.getCompleteFormItemName();
			
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
			
			// Without the initial group an ElementException is thrown and no form is added.
			if (initialPrompt != null)
			{
				field.setPromptCount(1, initialPrompt.constructAudio(md));
				
				// The 3 given to both prompts equals the documented default of the max count
				// setting named beside it.
				NoMatchPrompt nomatch = new NoMatchPrompt(md, "nomatch_audio_group", "max_nomatch_count",getSubmitURL(), 3);
				
				field.add(nomatch.getEvent());
				
				NoInputPrompt noinput = new NoInputPrompt(md, "noinput_audio_group", "max_noinput_count",getSubmitURL(), 3);
				field.add(noinput.getEvent());
				
	
				List list = config.getAudioGroupList("help_audio_group");
				// The help handler is added only when the help group has at least one entry.
				if (list.size() > 0)
				{
				
					HelpPrompt help = new HelpPrompt(md, "help_audio_group");
					field.add(help.getEvent());
				}
				
				// The log block is added before the field, so it comes first in the form.
				form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
								
				form.add(field);
				
				// construct action to run on successful value
				VAction submitAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);
				submitAction.add(VAction.getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
				submitAction.add(VAction.getNew(pref, VAction.VAR, "confidence", completeFieldName + "$.confidence", false));
				submitAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence completeNBestStr"); 
				
				
				// Resetting the field to undefined before throwing nomatch leaves it unfilled, so
				// the form visits it again after the nomatch handler.
				VAction throwNomatch = VAction.getNew(pref, VAction.ASSIGN, completeFieldName, "undefined", false);
				throwNomatch.add(VAction.THROW, VAction.NOMATCH);
				
				VAction logAction = VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance",
															completeFieldName + "$.inputmode",
															completeFieldName,
															completeFieldName + "$.confidence",
															pref,
															secureLogging
															);

				// The utterance log assignment runs first, then the submit chain.
				logAction.add(submitAction);
				
				// throw nomatch when the captured value is "." or empty, otherwise log and submit
				VIfGroup checkValueIfGroup = VIfGroup.getNew(pref);
				// A capture of "." or an empty string counts as no match; for example a caller
				// entering only the decimal point yields "." and goes through the nomatch handler.
				IfCondition cond = new IfCondition(completeFieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, ".", true);
				cond.addORCondition(completeFieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, "", true);
				checkValueIfGroup.add(cond, null, throwNomatch);
				checkValueIfGroup.add(null, logAction);
				
				field.add(checkValueIfGroup);
				
				vxml.add(form);
				
				// Stores the list, now empty after the cleanup above, and the field name the
				// submit request will look up.
				VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreated, md);
				md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
				
				// Returns null instead of an exit state name, unlike every other path.
				return null;
			}
			else
			{
				throw new ElementException("The initial audio group is required for " + md.getCurrentElement() + ".");
			}
			
		}
		
		
		// Second pass. Names appended here are recorded so the next first pass can remove them;
		// with secure logging and an empty prior list the result is
		// value_secureLogging,value,confidence,value_confidence.
		StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
		// With secure logging on, value is stored with logging off and a ***** placeholder is
		// logged under its own name below.
		md.setElementData("value", numberCaptureField, 2, turnOnLogging);
		
		if(secureLogging)
		{
			//log a masked placeholder instead of the value.
			md.setElementData("value_secureLogging", "*****", 0, true);
			elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
		}
		
		// The same confidence is stored under two names.
		md.setElementData("confidence", confidence, 2, true);
		md.setElementData("value_confidence", confidence, 2, true);
		elementDataCreatedStrBuff.append("value,confidence,value_confidence");
						
		
		// The n-best string is parsed only when the submit sent it, using the same logging flag
		// and the same name list.
		if(completeNBestStr != null)
		{
			VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
		}
		
		// Done audio is optional; without it no form is added and the element still returns done.
		VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
		if(donePrompt != null)
		{
			VForm form = VForm.getNew(pref, "start");
			
			if(form.getUniqueFormNameFormat() != null)
			{
				form.setName(DONE_FORM_NAME);
			}
			
	        VBlock block = VBlock.getNew(pref);
	        block.add(donePrompt.constructAudio(md));
	        
	        // Logs the done group's playback, then submits with only lanrenor_vxmlLog.
	        VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref);
	        action.add(getSubmitURL(), "lanrenor_vxmlLog");
	        
	        block.add(action);
	        form.add(block);
	        vxml.add(form);	
		}
		
		// Stores the grown name list whether or not done audio was added.
		VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
		
		return new String("done");
	}

}
