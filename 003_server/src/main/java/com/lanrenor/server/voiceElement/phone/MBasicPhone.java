/*
 * Defines the voice element that captures a caller's phone number without a confirmation step. The
 * constructor names the forms and fields that the inherited call flow works with. The
 * LanrenorElement methods describe the element's configuration: settings with their defaults,
 * grouped audio, exit states and stored element data. Each request is passed to the inherited
 * no-confirm call flow. getAudioGroups calls getSettings to read the input-mode setting's real
 * name, so it depends on that setting staying first in the settings array.
 */
package com.lanrenor.server.voiceElement.phone;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MBasicElement;
import com.lanrenor.server.voiceElement.Setting;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Voice element type for capturing a phone number entered by the caller.
 */
public class MBasicPhone extends MBasicElement implements LanrenorElement
{	
	// Constructors
	//------------------------------------------------------------------------
	public MBasicPhone()
	{
		// Only the main, done, collect and confirm names are set here, and confirmFormName is left
		// as the base class has it. The collect and confirm field names are the same strings that
		// MBasicPhoneWithConfirm uses.
		mainFormName = "phoneForm";
		doneFormName = "phoneDoneForm";
		collectFieldName = "phoneCollectField";
		confirmFieldName = "phoneConfirmField";
	}

	// LanrenorElement methods
	//------------------------------------------------------------------------	
	public String getElementName()
	{
		return "Phone";
	}

	public String getDescription()
	{
		return "This voice element captures a phone number entered by the caller.";
	} 
	
	public String getDisplayFolderName()
	{
		return "Number Capture";
	}

	public Setting[] getSettings() throws ElementException
	{
		// Position matters in this array. Index 0 must stay the input-mode setting, because the
		// dependencies below and in getAudioGroups read its real name. Indices 4 and 7 are also
		// picked by position to receive those dependencies.
		Setting[] settingsArray = new Setting[8];

		settingsArray[0] = new Setting(Setting.INPUTMODE);
		settingsArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		// The trailing Integer(0), null arguments line up with the range given in the description,
		// int >= 0 with no upper limit.
		settingsArray[2] =
			new Setting(
				"collect_max_noinput_count",
				"Phone Max NoInput Count",
				"The maximum number of noinput events allowed during phone number "
					+ "capture. Possible values: int >= 0. 0 = infinite noinputs. "
					+ "Default = 3.",
				true,
				true,
				true,
				new Integer(0),
				null);
		settingsArray[3] =
			new Setting(
				"collect_max_nomatch_count",
				"Phone Max NoMatch Count",
				"The maximum number of nomatch events allowed during phone number "
					+ "capture. Possible values: int >= 0. 0 = infinite nomatches. "
					+ "Default = 3.",
				true,
				true,
				true,
				new Integer(0),
				null);
		// Float(0.0F) and Float(1.0F) line up with the described confidence range of 0.0 to 1.0.
		settingsArray[4] =
			new Setting(
				"collect_confidence_level",
				"Phone Confidence Level",
				"The confidence level threshold to use during phone number "
					+ "capture. Possible values: decimal (0.0 - 1.0). "
					+ "Default = 0.40.",
				true,
				true,
				true,
				new Float(0.0F),
				new Float(1.0F));
		settingsArray[5] =
			new Setting(
				"modal",
				"Disable Hotlinks",
				"Whether or not to disable all Hotlink elements and Local Hotlinks " +
				"for the duration of this element.",
				true,
				true,
				true,
				Setting.BOOLEAN);
		settingsArray[6] =
			new Setting(
				"secure_logging",
				"Secure Logging",
				"Whether or not to enable logging of potentially sensitive data of the " +
				"Phone element. If set to true, the element's potentially sensitive data " +
				"will not log. Default = false.",
				true,
				true,
				true,
				Setting.BOOLEAN);
		// Integer.valueOf(1) lines up with the described lower limit of int >= 1, unlike the 0
		// used for the count settings.
		settingsArray[7] = 
			new Setting(
				"maxnbest",
				"Maxnbest",
				"Specifies the maximum number of speech recognition results that can be " +
				"generated per voice input. Possible values: int >= 1. Default = 1.",
				true,
				true,
				true,
				Integer.valueOf(1),
				null);
			
		// Defaults are set as strings after construction, using the same indices as above. For
		// example, index 4 gets "0.40" and index 7 gets "1". The descriptions repeat these values
		// in fixed text, so a change to a default must also be made in its description.
		settingsArray[0].setDefaultValue("both");
		settingsArray[1].setDefaultValue("5s");
		settingsArray[2].setDefaultValue("3");
		settingsArray[3].setDefaultValue("3");
		settingsArray[4].setDefaultValue("0.40");
		settingsArray[5].setDefaultValue("false");
		settingsArray[6].setDefaultValue("false");
		settingsArray[7].setDefaultValue("1");
			
		// Add dependencies.
		Dependency dependency1 =
			new Dependency(
				settingsArray[0].getRealName(),
				"both",
				Dependency.EQUAL);
		Dependency dependency2 =
			new Dependency(
				settingsArray[0].getRealName(),
				"voice",
				Dependency.EQUAL);
		Dependency[] dependenciesArray = { dependency1, dependency2 };

		// Both the confidence level and maxnbest receive the same dependency array instance.
		settingsArray[4].setDependencies(dependenciesArray);
		settingsArray[7].setDependencies(dependenciesArray);
				
		return settingsArray;
	}
    
	public String[] getAudioGroupDisplayOrder()
	{
		// These strings must match the keys that getAudioGroups puts into its map, "Phone Capture"
		// and "End".
		String[] groupDisplayOrder = new String[2];
		
		groupDisplayOrder[0] = "Phone Capture";
		groupDisplayOrder[1] = "End";
		
		return groupDisplayOrder;
	}

	public HashMap getAudioGroups() throws ElementException
	{
		HashMap map = new HashMap(3);
		AudioGroup[] groupArray = new AudioGroup[4];
		
		groupArray[0] =
			new AudioGroup(
				"collect_initial_audio_group",
				"Phone Initial",
				"This audio group will be played on entry into the voice element.",
				true,
				true);
		groupArray[1] =
			new AudioGroup(
				"collect_nomatch_audio_group",
				"Phone NoMatch",
				"This audio group will be played when the caller enters an invalid " +
				"phone number.",
				false,
				false);
		groupArray[2] =
			new AudioGroup(
				"collect_noinput_audio_group",
				"Phone NoInput",
				"This audio group will be played when the caller does not respond to " +
				"the prompt to enter a phone number.",
				false,
				false);
		groupArray[3] =
			new AudioGroup(
				"collect_help_audio_group",
				"Phone Help",
				"This audio group will be played when the caller says 'help' " +
				"after being prompted to enter a phone number.",
				false,
				false);
				
		map.put("Phone Capture", groupArray);
		
		// The End section holds the predefined DONE audio group.
		AudioGroup[] endArray = new AudioGroup[1];
		endArray[0] =
			new AudioGroup(AudioGroup.DONE);
		map.put("End", endArray);
		
		// A fresh settings array is built here only to read settings[0].getRealName(). Any
		// ElementException it throws passes straight to the caller.
		Setting[] settings = this.getSettings();
		
		// Add dependencies.
		Dependency dependency1 =
			new Dependency(
				settings[0].getRealName(),
				"both",
				Dependency.EQUAL);
		Dependency dependency2 =
			new Dependency(
				settings[0].getRealName(),
				"voice",
				Dependency.EQUAL);
		Dependency[] dependenciesArray = { dependency1, dependency2 };
		// Only the help group is tied to the voice-capable input modes, because its description
		// says it plays when the caller says 'help'.
		groupArray[3].setDependencies(dependenciesArray);

		return map;
	}

	public ExitState[] getExitStates() throws ElementException
	{
		// There is no MAX_DISCONFIRMED exit state, since this element has no confirm step.
		ExitState[] exitStates = new ExitState[3];
		
		exitStates[0] = new ExitState(ExitState.DONE);
		exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);

		return exitStates;
	}
    
	public ElementData[] getElementData() throws ElementException
	{
		ElementData[] dataArray = new ElementData[2];
		
		dataArray[0] = new ElementData(ElementData.VALUE);
		// The captured value is stored together with its confidence.
		dataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		
		return dataArray;
	}

	// Other methods
	//------------------------------------------------------------------------

	@Override
	protected int getVBuiltInFieldType()
	{
		// MBasicPhoneWithConfirm returns the same value.
		return 5;
	}

	@Override
	protected String traverseCallFlow(VMain vxml,
			Hashtable reqParameters,
			VoiceElementData elementData,
			int inputMode,
			String state,
			String confirmVal)
			throws VException, ElementException
	{
		// Every argument is handed unchanged to the inherited no-confirm flow, and its message is
		// returned as is.
		String returnMessage =
			traverseCallFlowWithNoConfirm(vxml,
				reqParameters,
				elementData,
				inputMode,
				state,
				confirmVal);

		return returnMessage;
	}
}
