/*
 * Describes a voice element that collects a time from the caller and then runs a confirmation step
 * before finishing. The constructor fills the inherited form and field names, and the four
 * metadata methods describe the element's configuration: its settings, audio groups, exit states
 * and the data it leaves for later elements. getAudioGroups calls getSettings so that its
 * help-group dependencies key on the same input-mode setting name as the settings themselves. At
 * run time traverseCallFlow hands every request to the inherited confirm traversal, so the collect
 * and confirm logic lives in MBasicElement rather than here.
 */
package com.lanrenor.server.voiceElement.time;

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
 * MBasicTimeWithConfirm voice element.
 */

public class MBasicTimeWithConfirm extends MBasicElement implements LanrenorElement {

    /**
     * MBasicTimeWithConfirm constructor
     */
    public MBasicTimeWithConfirm () {
        // Unlike MBasicTime, this constructor also assigns confirmFormName, and its form names
        // carry a WC prefix so they differ from the plain element's forms. The collect and confirm
        // field names are the same strings MBasicTime uses.
        mainFormName            = "timeWCMainForm";
        confirmFormName        = "timeWCConfirmForm";
        doneFormName            = "timeWCDoneForm";
        collectFieldName        = "timeCollectField";
        confirmFieldName        = "timeConfirmField";
    }

    /**
     * Returns the element name
     *
     * @return String element name
     */
    public String getElementName() {
        // This name, together with the description below, is what separates this element from the
        // plain "Time" element; both report the same "Date & Time" display folder.
        return "Time_With_Confirm";
    }

    /**
     * Returns the element description
     *
     * @return String Element description
     */
    public String getDescription() {
        return "The Time_With_Confirm  voice element captures a time value entered by the caller, and presents a confirmation menu allowing the caller to either accept their entry or re-enter the time.";
    }

    /**
     * Returns element display folder name
     *
     * @return String Display folder name
     */
    public String getDisplayFolderName() {
        return "Date & Time";
    }

    /**
     * Returns the element settings
     *
     * @return Setting[] array of Settings 
     * @throws ElementException
     */
    public Setting[] getSettings()
    throws ElementException {
            
        // The array positions are fixed and relied on by index: 0 is the input mode, 7 and 8 are
        // the two confidence thresholds, and 11 is maxnbest. Reordering entries would silently
        // attach the dependencies below, and those in getAudioGroups, to the wrong settings.
        Setting [] settings = new Setting[12];

        // grammar_type setting
        settings[0] = new Setting(Setting.INPUTMODE);

                // timeoutDblSetting
        settings[1] = new Setting(Setting.NOINPUT_TIMEOUT);

                // collectMaxNoInputSetting
        settings[2] = new Setting("collect_max_noinput_count",
                                  "Time Max NoInput Count",
                                  "The maximum number of noinput events allowed during time capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true,
                                  new Integer(0), null);

                // collectMaxNoMatchSetting
        settings[3] = new Setting("collect_max_nomatch_count",
                                  "Time Max NoMatch Count",
                                  "The maximum number of nomatch events allowed during time capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", true, true, true,
                                  new Integer(0), null);

                // confirmMaxNoInputSetting
        settings[4] = new Setting("confirm_max_noinput_count",
                                  "Confirm Max NoInput Count",
                                  "The maximum number of noinput events allowed during confirmation. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true,
                                  new Integer(0), null);

                // confirmMaxNoMatchSetting
        settings[5] = new Setting("confirm_max_nomatch_count",
                                  "Confirm Max NoMatch Count",
                                  "The maximum number of nomatch events allowed during confirmation. Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ", true, true, true,
                                  new Integer(0), null);

                // maxDisconfirmedSetting
        settings[6] = new Setting("max_disconfirmed_count",
                                  "Max Disconfirmed Count",
                                  "The maximum number of times a captured time input can be disconfirmed. Possible values: int >= 0. 0 = infinite disconfirmations. Default = 3.", true, true, true,
                                  new Integer(0), null);

                // collectConfidenceLevelSetting
        settings[7] = new Setting("collect_confidence_level",
                                  "Time Confidence Level",
                                  "The confidence level threshold to use during time capture. Possible values: decimal (0.0 - 1.0). Default = 0.40.", true, true, true,
                                  new Float(0.0), new Float(1.0));

                // confirmConfidenceLevelSetting
        settings[8] = new Setting("confirm_confidence_level",
                                  "Confirm Confidence Level",
                                  "The confidence level threshold to use during confirmation. Possible values: decimal (0.0 - 1.0). Default = 0.50. ", true, true, true,
                                  new Float(0.0), new Float(1.0));

                // modalSetting
        settings[9] = new Setting("modal",
                                  "Disable Hotlinks",
                                  "Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.", true, true, true,
                                  Setting.BOOLEAN);

				// secureLoggingSetting 
        settings[10] = new Setting("secure_logging",
                                  "Secure Logging",
                                  "Whether or not to enable logging of potentially sensitive data of the Time_With_Confirm element. If set to true, the element's potentially sensitive data will not log. Default = false.", true, true, true,
                                  Setting.BOOLEAN);

				// maxnbestSetting
        settings[11] = new Setting("maxnbest",
                                  "Maxnbest",
                                  "Specifies the maximum number of speech recognition results that can be generated per voice input. Possible values: int >= 1. Default = 1.", true, true, true,
                                  Integer.valueOf(1), null);

		// grammar_type default
        settings[0].setDefaultValue("both");

        // timeout default
        settings[1].setDefaultValue("5s");

				// collectMaxNoInput default
        settings[2].setDefaultValue("3");

        // collectMaxNoMatch default
        settings[3].setDefaultValue("3");

				// confirmMaxNoInput default
        settings[4].setDefaultValue("3");

        // confirmMaxNoMatch default
        settings[5].setDefaultValue("3");

				// maxDisconfirmed default
        settings[6].setDefaultValue("3");

				// collectConfidenceLevel default
        settings[7].setDefaultValue("0.40");

        // confirmConfidenceLevel default
				settings[8].setDefaultValue("0.50");

        // modal default
        settings[9].setDefaultValue("false");

				// secure_logging default
        settings[10].setDefaultValue("false");

				// maxnbest default
        settings[11].setDefaultValue("1");

		// confidence level and maxnbest settings dependency
        Dependency dep1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
        // Both dependencies compare the input-mode setting, found through
        // settings[0].getRealName(), with Dependency.EQUAL against "both" and "voice". This is the
        // same pair that MBasicTime builds, and getAudioGroups rebuilds it as well.
        Dependency dep2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency [] deps = new Dependency[] { dep1, dep2 };

				// The two confidence thresholds and maxnbest share one dependency array instance,
				// so all three are tied to the same input-mode values. The count, disconfirm,
				// modal and logging settings are left without dependencies.
				settings[7].setDependencies(deps);
        settings[8].setDependencies(deps);
        settings[11].setDependencies(deps);

        // Defaults were set as strings after construction: 3 for every count, 0.40 for collect
        // confidence, 0.50 for confirm confidence, "5s" for the timeout, "both" for the input
        // mode, and "1" for maxnbest.
        return settings;
    }

		/**
		 * Returns the default display order of audio groups within the element
		 * 
		 * @return String[] array of group display names 
		 */
    public String[] getAudioGroupDisplayOrder(){

        // These three strings must match, character for character, the keys that getAudioGroups
        // puts into its map. Renaming a group in one method therefore requires the same change in
        // the other.
        String [] displayOrder = new String[3];

        displayOrder[0] = "Time Capture";
        displayOrder[1] = "Time Confirm";
        displayOrder[2] = "End";

        return displayOrder;

    }

		/**
		 * Returns an ordered collection of audio groups used by the element
		 * 
		 * @return HashMap of Audio Groups
		 */
		public HashMap getAudioGroups() throws ElementException {

        // A HashMap keeps no order of its own. The order in which groups are shown comes only from
        // getAudioGroupDisplayOrder, which refers to these keys by name.
        HashMap audioGroups = new HashMap(3);

				// collectAudioGroups
        AudioGroup [] collectGroups = new AudioGroup[4];
        // Within each group array, only the initial group passes true, true; every other collect
        // and confirm group passes false, false.
        collectGroups[0] = new AudioGroup("collect_initial_audio_group",
                              "Time Initial",
                              "This audio group will be played on entry into the voice element.", true, true);
        collectGroups[1] = new AudioGroup("collect_nomatch_audio_group",
                              "Time NoMatch",
                              "This audio group will be played when the caller enters an invalid time value.", false, false);
        collectGroups[2] = new AudioGroup("collect_noinput_audio_group",
                              "Time NoInput",
                              "This audio group will be played when the caller does not respond to the prompt to enter a time value.", false, false);

        // The help group sits at index 3. Further down, that index is used to attach the
        // input-mode dependencies to it.
        collectGroups[3] = new AudioGroup("collect_help_audio_group",
                              "Time Help",
                              "This audio group will be played when the caller says 'help' after being prompted to enter a time value.", false, false);

        audioGroups.put("Time Capture", collectGroups);

				// confirmAudioGroups
        AudioGroup [] confirmGroups = new AudioGroup[5];
        // The confirm array holds five groups where collect holds four. The extra disconfirmed
        // group matches the max_disconfirmed_count setting and the MAX_DISCONFIRMED exit state.
        confirmGroups[0] = new AudioGroup("confirm_initial_audio_group",
                              "Confirm Initial",
                              "This audio group will be played after the caller enters a number, requesting the caller's confirmation of time value.", true, true);
        confirmGroups[1] = new AudioGroup("confirm_nomatch_audio_group",
                              "Confirm NoMatch",
                              "This audio group will be played when the caller enters an invalid confirmation.", false, false);
        confirmGroups[2] = new AudioGroup("confirm_noinput_audio_group",
                              "Confirm NoInput",
                              "This audio group will be played when the caller does not respond to the prompt to verify the time value entered.", false, false); 
        confirmGroups[3] = new AudioGroup("confirm_help_audio_group",
                              "Confirm Help",
                              "This audio group will be played when the caller says 'help' after being prompted to verify the time value entered.", false, false);
        // As the fifth confirm group, this one has no dependencies attached; only index 3 of each
        // array is given them below.
        confirmGroups[4] = new AudioGroup("disconfirmed_audio_group",
                              "Disconfirmed",
                              "This audio group will be played when the caller disconfirms the time value entered.", false, false);

        audioGroups.put("Time Confirm", confirmGroups);

        // End audio groups
        AudioGroup [] endGroups = new AudioGroup[1];
        // The End group here is built from an explicit name, display name and description with the
        // flags false, true. MBasicTime instead builds its End group from AudioGroup.DONE.
        endGroups[0] = new AudioGroup("yes_audio_group",
                               "Yes",
                               "This audio group will be played when the caller confirms the number value entered.", false, true);
        audioGroups.put("End", endGroups);

				// get the settings array
        Setting [] settings = getSettings();

        // help audio group dependencies
        Dependency dep1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
        // getSettings builds a fresh array of twelve Settings on every call. Here it is used only
        // to read the real name of settings[0], so that these dependencies follow the input-mode
        // setting's name.
        Dependency dep2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency [] deps = new Dependency[] { dep1, dep2 };
 
        // Both help groups, index 3 in the collect array and index 3 in the confirm array, share
        // the one dependency array built from the input-mode values "both" and "voice".
        collectGroups[3].setDependencies(deps);
				confirmGroups[3].setDependencies(deps);

        return audioGroups;
    }

		/**
		 * Returns possible exit states for the element
		 * 
		 * @return ExitState[] array of exit states 
		 * @throws ElementException
		 */
    public ExitState[] getExitStates()
    throws ElementException {

        // Three of these exit states are the same ones MBasicTime offers; the fourth,
        // MAX_DISCONFIRMED, exists only in this confirming variant.
        ExitState [] exitStates = new ExitState[4];

        // verified Filled exit state
        exitStates[0] = new ExitState(ExitState.DONE);

				// NoMatch exit state
        exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);

				// NoInput exit state
        exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);

				// MaxDisconfirmed exit state
        exitStates[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

        return exitStates;
    }

		/**
		 * Returns ElementData available to elements following this element
		 * 
		 * @return ElementData[] array of element data 
		 */
    public ElementData[] getElementData()
    throws ElementException {

        // Beyond the value and its recognition confidence, this element also exposes
        // CONFIRM_CONFIDENCE, which MBasicTime does not offer.
        ElementData [] elementData = new ElementData[3];

        elementData[0] = new ElementData(ElementData.VALUE);
        elementData[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
				elementData[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);

        return elementData;

    }

    /**
     * Returns the built-in field type used for the collect field
     * @return int built-in field type
     */
    @Override
    protected int getVBuiltInFieldType() {
        // Returns the same built-in field type as MBasicTime, so the time is captured in the same
        // way by both elements.
        return 6;
    }

    /**
     * Traversal of the call flow.
     */
    @Override
	protected String traverseCallFlow(VMain vxml, 
                                       Hashtable reqParameters, 
                                       VoiceElementData md,
                                       int vInputMode,
                                       String state,
                                       String confirmVal)
        throws VException, ElementException {
        // Passes every argument unchanged to the inherited traverseCallFlowWithConfirm. MBasicTime
        // calls traverseCallFlowWithNoConfirm instead, and this delegation is the only difference
        // between the two elements' traversals.
        return traverseCallFlowWithConfirm(vxml, reqParameters, md, vInputMode, state, confirmVal);
    }

}
