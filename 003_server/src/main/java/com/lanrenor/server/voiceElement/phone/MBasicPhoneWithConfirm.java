/*
 * Defines the voice element that captures a caller's phone number and then plays a confirm menu,
 * where the caller accepts the number or enters it again. The constructor sets the same form and
 * field names as MBasicPhone and adds a confirm form. The LanrenorElement methods describe the
 * settings, the audio groups for capture, confirm and end, the exit states and the element data.
 * Each of these adds confirm-specific entries to what MBasicPhone declares. Each request is passed
 * to the inherited confirm call flow. getAudioGroups calls getSettings to read the input-mode
 * setting's real name, so that setting must stay at index 0.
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
 * Voice element type for capturing a phone number entered by the caller,
 * and playing a confirm menu to allow callers to confirm or reject the
 * entered number.
 */
public class MBasicPhoneWithConfirm extends MBasicElement implements
		LanrenorElement {

	// Constructors
	//------------------------------------------------------------------------
	public MBasicPhoneWithConfirm() {
		// Unlike MBasicPhone, this constructor also sets confirmFormName. The collect and confirm
		// field names are identical to MBasicPhone's, while the main and done form names differ.
		this.mainFormName = "phoneWCMainForm";
		this.confirmFormName = "phoneWCConfirmForm";
		this.doneFormName = "phoneWCDoneForm";
		this.collectFieldName = "phoneCollectField";
		this.confirmFieldName = "phoneConfirmField";
	}

	// LanrenorElement methods
	//------------------------------------------------------------------------	

	public String getElementName() {
		return "Phone_With_Confirm";
	}

	public String getDescription() {
		return "This voice element captures a phone number entered by the" +
			" caller, and presents a confirmation menu allowing the caller" +
			" to either accept their entry or re-enter the phone number.";
	}

	public String getDisplayFolderName() {
		return "Number Capture";
	}

	public Setting[] getSettings() throws ElementException {
		// The twelve settings are addressed by position. Index 0 must remain the input-mode
		// setting, and indices 7, 8 and 11 receive dependencies further down.
		Setting[] settingsArray = new Setting[12];

		settingsArray[0] = new Setting(Setting.INPUTMODE);
		settingsArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		settingsArray[2] = new Setting("collect_max_noinput_count",
				"Phone Max NoInput Count", "The maximum number of noinput" +
						" events allowed during phone number capture." +
						" Possible values: int >= 0. 0 = infinite noinputs." +
						" Default = 3.", true, true, true, new Integer(0), null);
		settingsArray[3] = new Setting("collect_max_nomatch_count",
				"Phone Max NoMatch Count", "The maximum number of nomatch" +
						" events allowed during phone number capture." +
						" Possible values: int >= 0. 0 = infinite nomatches." +
						" Default = 3.", true, true, true, new Integer(0), null);
		// The confirm step has its own noinput and nomatch limits at indices 4 and 5. They are
		// separate from the capture limits at indices 2 and 3.
		settingsArray[4] = new Setting("confirm_max_noinput_count",
				"Confirm Max NoInput Count", "The maximum number of noinput" +
						" events allowed during confirmation." +
						" Possible values: int >= 0. 0 = infinite noinputs." +
						" Default = 3.", true, true, true, new Integer(0), null);
		settingsArray[5] = new Setting("confirm_max_nomatch_count",
				"Confirm Max NoMatch Count", "The maximum number of nomatch" +
						" events allowed during confirmation." +
						" Possible values: int >= 0. 0 = infinite nomatches." +
						" Default = 3. ", true, true, true, new Integer(0), null);
		// This limit on disconfirmations pairs with the MAX_DISCONFIRMED exit state declared in
		// getExitStates.
		settingsArray[6] = new Setting("max_disconfirmed_count",
				"Max Disconfirmed Count", "The maximum number of times a" +
						" captured phone input can be disconfirmed." +
						" Possible values: int >= 0. 0 = infinite" +
						" disconfirmations. Default = 3.", true, true, true, new Integer(0), null);
		settingsArray[7] = new Setting("collect_confidence_level",
				"Phone Confidence Level", "The confidence level threshold" +
						" to use during phone number capture." +
						" Possible values: decimal (0.0 - 1.0). Default = 0.40.",
				true, true, true, new Float(0.0F), new Float(1.0F));
		// The confirm confidence level is kept apart from the capture level, with a default of
		// 0.50 against 0.40.
		settingsArray[8] = new Setting("confirm_confidence_level",
				"Confirm Confidence Level", "The confidence level threshold" +
						" to use during confirmation." +
						" Possible values: decimal (0.0 - 1.0). Default = 0.50." +
						" ", true, true, true, new Float(0.0F), new Float(1.0F));
		settingsArray[9] = new Setting("modal",
				"Disable Hotlinks", "Whether or not to disable all Hotlink" +
						" elements and Local Hotlinks for the duration of this element.",
				true, true, true, Setting.BOOLEAN);
		settingsArray[10] = new Setting("secure_logging",
				"Secure Logging", "Whether or not to enable logging of" +
						" potentially sensitive data of the Phone_With_Confirm" +
						" element. If set to true, the element's potentially" +
						" sensitive data will not log. Default = false.",
				true, true, true, Setting.BOOLEAN);
		settingsArray[11] = new Setting("maxnbest",
				"Maxnbest", "Specifies the maximum number of speech recognition" +
						" results that can be generated per voice input." +
						" Possible values: int >= 1. Default = 1.",
				true, true, true, Integer.valueOf(1), null);

		// Defaults are assigned by index after construction. For example, index 7 gets "0.40" and
		// index 8 gets "0.50", matching the numbers written in their descriptions. Reordering the
		// array means updating every index here.
		settingsArray[0].setDefaultValue("both");
		settingsArray[1].setDefaultValue("5s");
		settingsArray[2].setDefaultValue("3");
		settingsArray[3].setDefaultValue("3");
		settingsArray[4].setDefaultValue("3");
		settingsArray[5].setDefaultValue("3");
		settingsArray[6].setDefaultValue("3");
		settingsArray[7].setDefaultValue("0.40");
		settingsArray[8].setDefaultValue("0.50");
		settingsArray[9].setDefaultValue("false");
		settingsArray[10].setDefaultValue("false");
		settingsArray[11].setDefaultValue("1");

		// Add dependencies.
		Dependency dependency1 = new Dependency(settingsArray[0]
				.getRealName(), "both", Dependency.EQUAL);
		Dependency dependency2 = new Dependency(settingsArray[0]
				.getRealName(), "voice", Dependency.EQUAL);
		Dependency[] dependenciesArray = { dependency1, dependency2 };

		// Both confidence levels and maxnbest receive the same dependency array instance.
		settingsArray[7].setDependencies(dependenciesArray);
		settingsArray[8].setDependencies(dependenciesArray);
		settingsArray[11].setDependencies(dependenciesArray);

		return settingsArray;
	}

	public String[] getAudioGroupDisplayOrder() {
		// Each entry must match a key that getAudioGroups puts into its map. The order is capture,
		// then confirm, then end.
		String[] groupDisplayOrder = new String[3];

		groupDisplayOrder[0] = "Phone Capture";
		groupDisplayOrder[1] = "Phone Confirm";
		groupDisplayOrder[2] = "End";

		return groupDisplayOrder;
	}

	public HashMap getAudioGroups() throws ElementException {
		HashMap map = new HashMap(3);
		AudioGroup[] captureArray = new AudioGroup[4];

		captureArray[0] = new AudioGroup("collect_initial_audio_group",
				"Phone Initial", "This audio group will be played on entry" +
						" into the voice element.", true, true);
		captureArray[1] = new AudioGroup("collect_nomatch_audio_group",
				"Phone NoMatch", "This audio group will be played when the" +
						" caller enters an invalid phone number.", false, false);
		captureArray[2] = new AudioGroup("collect_noinput_audio_group",
				"Phone NoInput", "This audio group will be played when the" +
						" caller does not respond to the prompt to enter a" +
						" phone number.", false, false);
		captureArray[3] = new AudioGroup("collect_help_audio_group",
				"Phone Help", "This audio group will be played when the" +
						" caller says 'help' after being prompted to enter a" +
						" phone number.",
				false, false);
		map.put("Phone Capture", captureArray);

		// The confirm section has one more group than the capture section: the disconfirmed audio
		// played when the caller rejects the number.
		AudioGroup[] confirmArray = new AudioGroup[5];
		confirmArray[0] = new AudioGroup("confirm_initial_audio_group",
				"Confirm Initial", "This audio group will be played after" +
						" the caller enters a phone number, requesting the" +
						" caller's confirmation of that phone number.", true, true);
		confirmArray[1] = new AudioGroup("confirm_nomatch_audio_group",
				"Confirm NoMatch", "This audio group will be played when" +
						" the caller enters an invalid confirmation.", false, false);
		confirmArray[2] = new AudioGroup("confirm_noinput_audio_group",
				"Confirm NoInput", "This audio group will be played when" +
						" the caller does not respond to the prompt to verify" +
						" the phone number entered.", false, false);
		confirmArray[3] = new AudioGroup("confirm_help_audio_group",
				"Confirm Help", "This audio group will be played when the" +
						" caller says 'help' after being prompted to verify" +
						" the phone number entered.", false, false);
		confirmArray[4] = new AudioGroup("disconfirmed_audio_group",
				"Disconfirmed", "This audio group will be played when the" +
						" caller disconfirms the phone number entered.", false, false);
		map.put("Phone Confirm", confirmArray);

		AudioGroup[] endArray = new AudioGroup[1];
		// Unlike MBasicPhone, which uses AudioGroup.DONE, the End section holds a
		// "yes_audio_group" built from explicit arguments.
		endArray[0] = new AudioGroup("yes_audio_group", "Yes",
				"This audio group will be played when the caller confirms" +
						" the phone number entered.", false, true);
		map.put("End", endArray);

		// A whole new settings array is built only to read the input-mode setting's real name from
		// index 0. Any ElementException it throws passes to the caller.
		Setting[] settings = this.getSettings();

		// Add dependencies.
		Dependency dependency1 = new Dependency(settings[0].getRealName(),
				"both", Dependency.EQUAL);
		Dependency dependency2 = new Dependency(settings[0].getRealName(),
				"voice", Dependency.EQUAL);
		Dependency[] dependenciesArray = { dependency1, dependency2 };

		// Both help groups, the one for capture and the one for confirm, are tied to the "both"
		// and "voice" input modes.
		captureArray[3].setDependencies(dependenciesArray);
		confirmArray[3].setDependencies(dependenciesArray);

		return map;
	}

	public ExitState[] getExitStates() throws ElementException {
		// There are four exit states: MBasicPhone's three plus MAX_DISCONFIRMED.
		ExitState[] exitStates = new ExitState[4];

		exitStates[0] = new ExitState(ExitState.DONE);
		exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);
		exitStates[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

		return exitStates;
	}

	public ElementData[] getElementData() throws ElementException {
		ElementData[] dataArray = new ElementData[3];

		dataArray[0] = new ElementData(ElementData.VALUE);
		dataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
		// Besides the captured value and its confidence, the confidence of the confirmation answer
		// is also stored.
		dataArray[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);

		return dataArray;
	}

	// Other methods
	//------------------------------------------------------------------------

	@Override
	protected int getVBuiltInFieldType() {
		// MBasicPhone returns the same value.
		return 5;
	}

	@Override
	protected String traverseCallFlow(VMain vxml, Hashtable reqParameters,
									  VoiceElementData elementData, int inputMode,
									  String state,
									  String confirmVal) throws VException, ElementException {

		// Each request goes to the inherited confirm flow with all arguments unchanged. This is
		// the only place where the call flow differs from MBasicPhone, which calls
		// traverseCallFlowWithNoConfirm.
		String returnMessage = traverseCallFlowWithConfirm(vxml, reqParameters,
				elementData, inputMode, state,
				confirmVal);
		return returnMessage;
	}
}
