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
 * MBasicTime voice element.
 */

public class MBasicTime extends MBasicElement implements LanrenorElement {

    /**
     * MBasicTime constructor
     */
    public MBasicTime () {
        // These names fill fields inherited from MBasicElement. The form names are "time"
        // prefixed, while the with-confirm element uses "timeWC" forms and the same two field
        // names.
        mainFormName            = "timeForm";
        doneFormName            = "timeDoneForm";
        collectFieldName        = "timeCollectField";
        confirmFieldName        = "timeConfirmField";
    }

    /**
     * Returns the element name
     *
     * @return String Element name
     */
    public String getElementName() {
        // The element's name; the with-confirm variant returns "Time_With_Confirm".
        return "Time";
    }

    /**
     * Returns the element description
     *
     * @return String element description
     */
    public String getDescription() {
        return "This voice element captures a time value entered by the caller.";
    }

    /**
     * Returns element display folder name
     *
     * @return String display folder name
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
            
        // The slot order is relied on below. Index 0 supplies the grammar_type real name for
        // dependencies, and indexes 4 and 7 receive them, so inserting or reordering a setting
        // means updating those indexes here and in getAudioGroups.
        Setting [] settings = new Setting[8];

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

		// collectConfidenceLevelSetting
        settings[4] = new Setting("collect_confidence_level",
                                  "Time Confidence Level",
                                  "The confidence level threshold to use during time capture. Possible values: decimal (0.0 - 1.0). Default = 0.40.", true, true, true,
                                  new Float(0.0), new Float(1.0));

		// modalSetting
        settings[5] = new Setting("modal",
                                  "Disable Hotlinks",
                                  "Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.", true, true, true,
                                  Setting.BOOLEAN);

		// secureLoggingSetting 
        settings[6] = new Setting("secure_logging",
                                  "Secure Logging",
                                  "Whether or not to enable logging of potentially sensitive data of the Time element. If set to true, the element's potentially sensitive data will not log. Default = false.", true, true, true,
                                  Setting.BOOLEAN);

		// maxnbestSetting
        settings[7] = new Setting("maxnbest",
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

        // collectConfidenceLevel default
        settings[4].setDefaultValue("0.40");

		// modal default
        settings[5].setDefaultValue("false");

		// secure_logging default
        settings[6].setDefaultValue("false");

		// maxnbest default
        settings[7].setDefaultValue("1");

 
        // collectConfidenceLevelSetting dependency
        Dependency dep1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
        // Both dependencies refer to the setting in slot 0 and differ only in the value they name,
        // "both" or "voice", so the dependent settings are tied to those two grammar_type values.
        Dependency dep2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);

		// One array is shared by the confidence level and maxnbest settings, so both carry exactly
		// the same dependency list.
		Dependency[] deps = new Dependency[] { dep1, dep2 };

        // Slot 4 is the collect confidence level; its default "0.40" lies inside the 0.0 to 1.0
        // bounds given when it was built.
        settings[4].setDependencies(deps);
        // Slot 7 is maxnbest; its default "1" meets the lower bound of 1 given when it was built.
        settings[7].setDependencies(deps);

        return settings;
    }

	/**
	 * Returns the default display order of audio groups within the element
	 * 
     * @return String[] array of group display names 
	 */
    public String[] getAudioGroupDisplayOrder(){

        // These strings must match the keys put into the map in getAudioGroups, or a group has no
        // place in the order.
        String [] displayOrder = new String[2];

        displayOrder[0] = "Time Capture";
        displayOrder[1] = "End";

        return displayOrder;

    }

	/**
	 * Returns an ordered collection of audio groups used by the element
	 * 
     * @return HashMap of Audio Groups
	 */
	public HashMap getAudioGroups() throws ElementException {

        // Only the "Time Capture" and "End" keys are filled, the same two names listed by
        // getAudioGroupDisplayOrder.
        HashMap audioGroups = new HashMap(4);

		// collectAudioGroups
        AudioGroup [] collectGroups = new AudioGroup[4];
        // Only the initial group is built with true, true; the nomatch, noinput and help groups
        // use false, false.
        collectGroups[0] = new AudioGroup("collect_initial_audio_group",
                              "Time Initial",
                              "This audio group will be played on entry into the voice element.", true, true);
        collectGroups[1] = new AudioGroup("collect_nomatch_audio_group",
                              "Time NoMatch",
                              "This audio group will be played when the caller enters an invalid time value.", false, false);
        collectGroups[2] = new AudioGroup("collect_noinput_audio_group",
                              "Time NoInput",
                              "This audio group will be played when the caller does not respond to the prompt to enter a time value.", false, false);

        // The help group gets the grammar_type dependencies further down; the other capture groups
        // carry none.
        collectGroups[3] = new AudioGroup("collect_help_audio_group",
                              "Time Help",
                              "This audio group will be played when the caller says 'help' after being prompted to enter a time value.", false, false);

        audioGroups.put("Time Capture", collectGroups);

        // End audio groups
        AudioGroup [] endGroups = new AudioGroup[1];
        // Unlike the capture groups, the single End group comes from the numeric AudioGroup
        // constructor, not from explicit name, label and description.
        endGroups[0] = new AudioGroup(AudioGroup.DONE);
        audioGroups.put("End", endGroups);

		// get the settings array
        Setting [] settings = getSettings();

        // help audio group dependencies
        Dependency dep1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);

		Dependency[] deps = new Dependency[] { dep1, dep2 };

        // The help group is tied to the same "both" and "voice" values as the confidence and
        // maxnbest settings.
        collectGroups[3].setDependencies(deps);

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

        // Three exit states, built from codes 1, 2 and 3. The with-confirm element adds a fourth,
        // built from code 4.
        ExitState [] exitStates = new ExitState[3];


        // Filled exit state
        exitStates[0] = new ExitState(ExitState.DONE);

		// NoMatch exit state
        exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);

		// NoInput exit state
        exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);

        return exitStates;
    }

	/**
	 * Returns ElementData available to elements following this element
	 * 
     * @return ElementData[] array of element data 
	 */
	public ElementData[] getElementData()
        throws ElementException {

        ElementData [] elementData = new ElementData[2];

        // Two data items are declared for later elements, built from codes 1 and 3.
        elementData[0] = new ElementData(ElementData.VALUE);
        elementData[1] = new ElementData(ElementData.VALUE_CONFIDENCE);

        return elementData;

    }

    /**
     * Returns the built-in field type used for the collect field
     * @return int built-in field type
     */
    @Override
    protected int getVBuiltInFieldType() {
        // The same field type as the with-confirm variant, so both collect time values through the
        // same built-in field.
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
        // This element has no confirm form, so the inherited no-confirm traversal is used.
        // confirmVal is passed along unchanged.
        return traverseCallFlowWithNoConfirm(vxml, reqParameters, md, vInputMode, state, confirmVal);
    }

}
