/*
 * Builds the VoiceXML dialogs that capture a number, possibly with a decimal, and then ask the
 * caller to confirm it, going back to capture when the caller says no. The palette methods
 * describe the element's settings, audio groups, exit states and element data. addXmlBody runs
 * once per request and uses the "state" scratch value to pick a step: first entry builds the
 * capture form, a "number" state stores the submitted value and builds the confirmation form, and
 * any other state evaluates the confirmation. promptForNumber and promptForConfirm each save the
 * generated field's complete name in scratch data, so the next request can find the caller's
 * answer under that name. A comma-separated list of created element data names is carried between
 * requests so that stale values can be removed before a new capture.
 */
package com.lanrenor.server.voiceElement.number;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.IfCondition;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VLink;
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
 * The Number_With_Confirm voice element Captures a natural number (which can
 * include a decimal) entered by the caller and then presents a confirmation
 * menu allowing the caller to re-enter the number if so desired.
 */
public class MBasicNumberWithConfirm extends VoiceElementBase implements LanrenorElement {
    /**
     * These form names are applied only when the form reports a unique-name format; otherwise the
     * forms keep the name they were created with from "start".
     */
    protected final static String FORM_NAME = "numberWCMainForm";
    protected final static String CONFIRM_FORM_NAME = "numberWCConfirmForm";

    /**
     * Base name of the capture field; the complete, form-qualified name is computed at runtime and
     * saved under the scratch key on the next line.
     */
    private final static String NUMBER_FIELD_NAME = "number_capture_fld";
    /**
     * Scratch key for the complete capture field name. It is written at the end of promptForNumber
     * and read on the next request to find the submitted number among the request parameters.
     */
    private final static String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    /**
     * Fallback passed to addConfidenceProperty when number_confidence_level has no value; the
     * confirmation form has its own, higher fallback.
     */
    private final static String DEFAULT_NUMBER_CONFIDENCE = "0.4";
    private final static String CONFIRM_FIELD_NAME = "number_confirm_fld";
    /**
     * Scratch key for the confirmation field's complete name. addXmlBody reads it on every
     * request, so it is null until promptForConfirm has run once.
     */
    private final static String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
    private final static String DEFAULT_CONFIRM_CONFIDENCE = "0.5";

    /**
     * Used when the noinput_timeout setting resolves to null, and matches the default declared for
     * Setting.NOINPUT_TIMEOUT.
     */
    private final static String DEFAULT_NOINPUT_TIMEOUT = "5s";
    private final static String DEFAULT_OVERLAY_INTERVAL = "1000ms";

    /***************************************************************************
     * Return the name of the element as it appears in the voice element
     * palette.
     **************************************************************************/
    public String getElementName() {
        return "Number_With_Confirm";
    }

    /***************************************************************************
     * Provide a description of the voice element.
     **************************************************************************/
    public String getDescription() {
        return "The Number_With_Confirm voice element captures a natural number " +
            "(which can include a decimal) entered by the caller and then " +
            "presents a confirmation menu allowing the caller to re-enter the " +
            "number if so desired.";
    }

    /***************************************************************************
     * Get the name of the folder under which the voice element should be
     * displayed in the folder tree of the element palette. This determines where
     * the element appears in the palette.
     **************************************************************************/
    public String getDisplayFolderName() {
        return "Number Capture";
    }

    /**
     * Get settings associated with this voice element.
     * 
     * @return an array of Settings.
     */
    public Setting[] getSettings() throws ElementException {
        // There are fourteen settings, and their positions matter: setDefaultValue and
        // setDependencies below address them by index, and getAudioGroups relies on index 0 being
        // the input mode setting.
        Setting[] settingArray = new Setting[14];
        settingArray[0] = new Setting(Setting.INPUTMODE);
        settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);
        // The counters at indices 2 to 6 share one pattern, an Integer 0 paired with null, which
        // fits the documented range of int >= 0 where 0 means no limit.
        settingArray[2] = new Setting("number_max_noinput_count",
                "Number Max NoInput Count",
                "The maximum number of noinput events allowed during number "
                + "capture. Possible values: int >= 0. "
                + "0 = infinite noinputs. Default = 3.", true, true, true,
                new Integer(0), null);
        settingArray[3] = new Setting("number_max_nomatch_count",
                "Number Max NoMatch Count",
                "The maximum number of nomatch events allowed during number "
                + "capture. Possible values: int >= 0. "
                + "0 = infinite nomatches. Default = 3. ", true, true, true,
                new Integer(0), null);
        settingArray[4] = new Setting("confirm_max_noinput_count",
                "Confirm Max NoInput Count",
                "The maximum number of noinput events allowed during confirmation. "
                + "Possible values: int >= 0. "
                + "0 = infinite noinputs. Default = 3.", true, true, true,
                new Integer(0), null);
        settingArray[5] = new Setting("confirm_max_nomatch_count",
                "Confirm Max NoMatch Count",
                "The maximum number of nomatch events allowed during confirmation. "
                + "Possible values: int >= 0. "
                + "0 = infinite nomatches. Default = 3. ", true, true, true,
                new Integer(0), null);
        settingArray[6] = new Setting("max_disconfirmed_count",
                "Max Disconfirmed Count",
                "The maximum number of times a captured input can be disconfirmed. "
                + "Possible values: int >= 0. "
                + "0 = infinite disconfirmations. Default = 3. ", true, true, true,
                new Integer(0), null);
        // The confidence thresholds carry Float bounds of 0.0 and 1.0. When a threshold is left
        // empty, the prompt builders fall back to the DEFAULT_*_CONFIDENCE constants.
        settingArray[7] = new Setting("number_confidence_level",
                "Number Confidence Level",
                "The confidence level threshold to use during number capture. "
                + "Possible values: decimal (0.0 - 1.0). Default = 0.40. ", true, true, true,
                new Float(0.0f), new Float(1.0f));
        settingArray[8] = new Setting("confirm_confidence_level",
                "Confirm Confidence Level",
                "The confidence level threshold to use during confirmation. "
                + "Possible values: decimal (0.0 - 1.0). Default = 0.50. ", true, true, true,
                new Float(0.0f), new Float(1.0f));
        settingArray[9] = new Setting("modal", "Disable Hotlinks",
                "Whether or not to disable all Hotlink elements and Local Hotlinks "
                + "for the duration of this element.",
                true, true, true, Setting.BOOLEAN);
        settingArray[10] = new Setting("secure_logging", "Secure Logging",
                "Whether or not to enable logging of potentially sensitive data of the "
                + "Number_With_Confirm element. If set to true, the element's potentially "
                + "sensitive data will not log. Default = false.",
                true, true, true, Setting.BOOLEAN);
        // maxnbest is read in promptForNumber only when input is not DTMF-only, and any value of 0
        // or below is raised to 1 there.
        settingArray[11] = new Setting("maxnbest", "Maxnbest",
                "Specifies the maximum number of speech recognition results that can be "
                + "generated per voice input. Possible values: int >= 1. Default = 1.",
                true, true, true, Integer.valueOf(1), null);
        settingArray[12] = new Setting("dtmf_overlay", "DTMF Overlay",
                "Generates random DTMF Digits tone at random duration while DTMF "
                + "recognition in progress",
                true, true, true, Setting.BOOLEAN);
        // The interval is passed on unchanged as a property string, so a value like "1000ms" keeps
        // its unit. It is added only when dtmf_overlay is true and the input mode is not voice.
        settingArray[13] = new Setting("dtmf_overlay_interval", "DTMF Overlay Interval",
                "Time Interval (in ms) between two DTMF tones generation (+-25% of "
                + "mentioned duration, e.g. between 750ms - 1250ms for 1000ms)",
                true, true, true, Setting.STRING);

        // Defaults are strings even for numeric and boolean settings. They mirror the values
        // addXmlBody and the prompt builders use when a setting is missing, such as 3 for the
        // disconfirm limit.
        settingArray[0].setDefaultValue("both");
        settingArray[1].setDefaultValue("5s");
        settingArray[2].setDefaultValue("3");
        settingArray[3].setDefaultValue("3");
        settingArray[4].setDefaultValue("3");
        settingArray[5].setDefaultValue("3");
        settingArray[6].setDefaultValue("3");
        settingArray[7].setDefaultValue("0.40");
        settingArray[8].setDefaultValue("0.50");
        settingArray[9].setDefaultValue("false");
        settingArray[10].setDefaultValue("false");
        settingArray[11].setDefaultValue("1");
        settingArray[12].setDefaultValue("false");
        settingArray[13].setDefaultValue("1000ms");

        // Each Dependency ties a setting to one value of another setting with EQUAL: d1 to d3 test
        // the input mode, and d4 tests the DTMF overlay flag.
        Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
        Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency d3 = new Dependency(settingArray[0].getRealName(), "dtmf", Dependency.EQUAL);
        Dependency d4 = new Dependency(settingArray[12].getRealName(), "true", Dependency.EQUAL);

        Dependency[] depArray1 = { d1, d2 };
        Dependency[] depArray2 = { d1, d3 };
        Dependency[] depArray3 = { d4 };

        // The confidence levels and maxnbest are linked to input mode "both" or "voice", the modes
        // that involve speech. DTMF overlay is linked to "both" or "dtmf", and the overlay
        // interval to the overlay flag being "true".
        settingArray[7].setDependencies(depArray1);
        settingArray[8].setDependencies(depArray1);
        settingArray[11].setDependencies(depArray1);
        settingArray[12].setDependencies(depArray2);
        settingArray[13].setDependencies(depArray3);

        return settingArray;
    }

    /**
     * Audio group display order in the voice element summary dialog. Each
     * element in the array should match one of the values that is returned in
     * the map in the getAudioGroups() method.
     * 
     * @return an array of audio group folders.
     */
    public String[] getAudioGroupDisplayOrder() {
        // These three folder names must match exactly the keys put into the map by getAudioGroups,
        // or the display order points at folders that hold no groups.
        String[] displayOrder = new String[3];

        displayOrder[0] = "Number Capture";
        displayOrder[1] = "Number Confirm";
        displayOrder[2] = "End";

        return displayOrder;
    }

    /**
     * Get the AudioGroups associated with this voice element.
     * 
     * @return a HashMap of audio group folder names to AudioGroup arrays.
     */
    public HashMap getAudioGroups() throws ElementException {
        // Maps each folder name to an AudioGroup array; the keys are the same three strings
        // returned by getAudioGroupDisplayOrder.
        HashMap groups = new HashMap(3);

        // Initialize "Number Capture" audio groups.
        AudioGroup[] numberCaptureArray = new AudioGroup[4];
        // The trailing booleans are true for this group and for confirm_initial_audio_group; the
        // prompt builders throw ElementException when either initial group has no audio.
        numberCaptureArray[0] = new AudioGroup("number_initial_audio_group",
                "Number Initial",
                "This audio group will be played on entry into the voice element.",
                true, true);

        numberCaptureArray[1] = new AudioGroup("number_nomatch_audio_group",
                "Number NoMatch",
                "This audio group will be played when the caller enters an invalid number.",
                false, false);

        numberCaptureArray[2] = new AudioGroup("number_noinput_audio_group",
                        "Number NoInput",
                        "This audio group will be played when the caller does not respond to the prompt to enter a number.",
                        false, false);

        numberCaptureArray[3] = new AudioGroup("number_help_audio_group",
                "Number Help",
                "This audio group will be played when the caller says 'help' " +
                "after being prompted to enter a number.",
                false, false);

        groups.put("Number Capture", numberCaptureArray);

        // Initialize "Number Confirm" audio groups.
        AudioGroup[] numberConfirmArray = new AudioGroup[5];
        numberConfirmArray[0] = new AudioGroup("confirm_initial_audio_group",
                "Confirm Initial",
                "This audio group will be played after the caller enters a "
                + "number, requesting the caller's confirmation of that number.",
                true, true);

        numberConfirmArray[1] = new AudioGroup("confirm_nomatch_audio_group",
                        "Confirm NoMatch",
                        "This audio group will be played when the caller enters an " +
                        "invalid confirmation.",
                        false, false);

        numberConfirmArray[2] = new AudioGroup("confirm_noinput_audio_group",
                        "Confirm NoInput",
                        "This audio group will be played when the caller does not " +
                        "respond to the prompt to verify the number entered.",
                        false, false);

        numberConfirmArray[3] = new AudioGroup("confirm_help_audio_group",
                        "Confirm Help",
                        "This audio group will be played when the caller says " +
                        "'help' after being prompted to verify the number entered.",
                        false, false);

        // This group's name is passed to getAudioGroupInteractionAssignment in addXmlBody to build
        // the action taken when the disconfirm limit is reached.
        numberConfirmArray[4] = new AudioGroup("disconfirmed_audio_group",
                "Disconfirmed",
                "This audio group will be played when the caller disconfirms "
                + "the number entered.",
                false, false);

        groups.put("Number Confirm", numberConfirmArray);

        // Initialize "End" audio groups.
        AudioGroup[] endArray = new AudioGroup[1];

        // Played from promptForConfirm inside an if-group, and only when the confirmation field
        // equals "true" and this group exists.
        endArray[0] = new AudioGroup("yes_audio_group",
                "Yes",
                "This audio group will be played when the caller confirms " +
                "the number value entered.",
                false, true);

        groups.put("End", endArray);

        // Set dependencies.
        Setting[] settingArray = getSettings();

        Dependency d1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
        Dependency d2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency[] depArray1 = { d1, d2 };

        // The help groups at index 3 of both arrays are linked to input mode "both" or "voice",
        // because help is requested by saying 'help'.
        numberCaptureArray[3].setDependencies(depArray1);
        numberConfirmArray[3].setDependencies(depArray1);

        return groups;
    }

    /**
     * Get exit states associated with this voice element.
     * 
     * @return an array of ExitState objects.
     */
    public ExitState[] getExitStates() throws ElementException {
        // There are four exit states. addXmlBody returns the strings "done", "max_nomatch",
        // "max_noinput" or "max_disconfirmed", or returns null to keep the element running.
        ExitState[] exitStateArray = new ExitState[4];

        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
        exitStateArray[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

        return exitStateArray;
    }

    /**
     * Get the ElementData associated with this voice element.
     * 
     * @return an array of ElementData.
     */
    public ElementData[] getElementData() throws ElementException {
        // These entries correspond to the "value", "value_confidence" and "confirm_confidence"
        // element data that addXmlBody sets.
        ElementData[] elementDataArray = new ElementData[3];

        elementDataArray[0] = new ElementData(ElementData.VALUE);
        elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementDataArray[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);

        return elementDataArray;
    }

    /***************************************************************************
     * <p>
     * Implement this method to take appropriate actions for this voice element
     * and returns the exit state.
     * </p>
     * 
     * @param vxml
     *          the VMain object.
     * @param reqParameters
     *          the parameters passed in by submitter.
     * @param md
     *          the voice element data object.
     *          <p>
     *          Scratch keys used:
     *          </p>
     *          <ul>
     *          <li>state - whether the element is entered for the first time,
     *          capturing the number, or in confirmation state</li>
     *          <li>disconfirmCount - counts how many times the captured number
     *          has been disconfirmed</li>
     *          <li>the_main_field_name - the complete name of the number
     *          capture field</li>
     *          <li>the_confirm_field_name - the complete name of the
     *          confirmation field</li>
     *          </ul>
     * 
     * @return the ExitState to exit out at when done. Or
     *         <code>null</code> is returned if no ExitState is chosen.
     **************************************************************************/
    public String addXmlBody (VMain vxml, Hashtable reqParameters,
            VoiceElementData md) throws VException, ElementException {

        // The config, preferences and document properties are fetched once and shared by every
        // branch below.
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        VProperty prop = vxml.getProperties();

        //set the default noinput timeout value for this element
        String timeout = config.getSettingValue("noinput_timeout", md);
        // The noinput timeout is set on the document on every request, including requests that end
        // in an exit state a few lines later.
        if (timeout == null)
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        else
            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);

        // Holds the comma-separated names of element data created on earlier requests for this
        // element. An empty string stands for none, which is what promptForNumber tests for.
        String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
        if (elementDataCreated == null)
            elementDataCreated = "";

        // These flags arrive as request parameters and are checked before any state handling, so a
        // reached limit ends the element at once without saving the created-data list. For
        // maxDisconfirmed, the disconfirmAction built below declares that variable and submits it.
        if (reqParameters.get("maxNoMatch") != null)
            return "max_nomatch";

        if (reqParameters.get("maxNoInput") != null)
            return "max_noinput";

        if (reqParameters.get("maxDisconfirmed") != null)
            return "max_disconfirmed";

        // Input mode falls back first to a "recognition" setting and then to "both"; unrecognised
        // values also end up as both in the mapping below.
        String inputmode = config.getSettingValue("inputmode", md);
        if (inputmode == null)
            inputmode = config.getSettingValue("recognition", md);
        if (inputmode == null)
            inputmode = "both";

        // A limit applies only for counts above 0. With the default of 3, the third
        // disconfirmation reaches the limit, while 0 makes disconfirmations unlimited. parseInt
        // throws NumberFormatException for a non-numeric value.
        boolean disconfirmLimitExists = false;
        int maxDisconfirm = 3; //default value for max disconfirm count
        String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
        if (maxDisconfirmStr != null)
            maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
        if (maxDisconfirm > 0)
            disconfirmLimitExists = true;

        // The counter lives in scratch data as a string and is seeded with "0" on first use, so
        // the parse on the next line never sees null.
        String disconfirmCountStr = (String) md.getScratchData("disconfirmCount");
        if (disconfirmCountStr == null)
            md.setScratchData("disconfirmCount", "0");

        int disconfirmCount = Integer.parseInt((String) md.getScratchData("disconfirmCount"));

        // 1 = dtmf, 2 = voice, 3 = both
        int vInputMode;
        // For example, "ASR" or "Voice" maps to 2, "DTMF" maps to 1, and "both" or any other text
        // maps to 3.
        if ("dtmf".equalsIgnoreCase(inputmode))
            vInputMode = 1;
        else if ("voice".equalsIgnoreCase(inputmode) ||
                 "asr".equalsIgnoreCase(inputmode))
            vInputMode = 2;
        else //default to both
            vInputMode = 3;

        // Built on every request but used only when the disconfirm limit is reached and there is
        // disconfirm audio to play. It declares maxDisconfirmed as "true" and submits it with the
        // log variable, and the check near the top of this method turns that into the
        // max_disconfirmed exit.
        VAction disconfirmAction =
            VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", pref);
        disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
        disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");

        // The "state" scratch value selects the step: null on first entry, "number" after the
        // capture form was sent, and "confirm" after the confirmation form was sent.
        String state = (String) md.getScratchData("state");
        String submittedConfirmFieldName =
            (String) md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);

        // The confirmation answer is looked up by the field name that promptForConfirm stored, so
        // it stays null until a confirmation form has been generated.
        String confirmVal = null;
        if (submittedConfirmFieldName != null)
            confirmVal = (String) reqParameters.get(submittedConfirmFieldName);

        // With secure logging on, the captured value is stored with logging turned off, and a
        // masked copy is stored beside it.
        boolean secureLogging =
            config.getBooleanSettingValue("secure_logging", false, md);

        boolean turnOnLogging = true;

        if (secureLogging)
            turnOnLogging = false;

        // The buffer starts with the names from earlier requests, and new names are appended as
        // element data is set, so a later re-capture can remove them.
        StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);

        // On first entry there is no answer yet: the capture form is built, and returning null
        // keeps the element active for the next request.
        if (state == null) { // First entrance
            md.setScratchData("state", "number");
            // The returned buffer must replace the local one, because promptForNumber may clear
            // prior data and start a fresh buffer.
            elementDataCreatedStrBuff =
                promptForNumber(vxml, md, vInputMode, null,
                                elementDataCreatedStrBuff);
            VoiceElementUtil.setElementDataCreatedAsElementData(
                elementDataCreatedStrBuff, md);
            return null;
        } else if (state.equals("number")) {
            // The number is read under the complete field name saved by promptForNumber; if that
            // key was never stored, the value is null.
            String submittedMainFieldName =
                (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
            String numberCaptureField = null;
            if (submittedMainFieldName != null)
                numberCaptureField = (String) reqParameters.get(submittedMainFieldName);

            // number_confidence and completeNBestStr are the variables submitted by the final
            // action of the capture form.
            String numberConfidence = (String) reqParameters.get("number_confidence");

            String completeNBestStr = (String) reqParameters.get("completeNBestStr");

            // The value is stored before confirmation. If the caller disconfirms, the next capture
            // removes it through the created-data list.
            md.setElementData("value", numberCaptureField,
                            2, turnOnLogging);

            if (secureLogging) {
                md.setElementData("value" + "_secureLogging",
                        "*****", 0, true);
                elementDataCreatedStrBuff.append("value").
                    append("_secureLogging").append(",");
            }

            md.setElementData("value_confidence", numberConfidence,
                            2, true);
            // These appended names let removePriorElementData clear the entries if the caller
            // disconfirms and the number is captured again.
            elementDataCreatedStrBuff.append("value").
                append(",").append("value_confidence");

            // N-best results are parsed and logged only when the dialog submitted them, and they
            // follow the same logging flag as the value.
            if (completeNBestStr != null)
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md,
                    elementDataCreatedStrBuff, turnOnLogging);

            // The state moves to "confirm" before the confirmation form is built, so the next
            // request falls through to the confirmation handling below.
            md.setScratchData("state", "confirm");
            promptForConfirm(vxml, md, vInputMode);

            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            return null;
        }

        // Only the exact string "true" confirms; "false", null or any other value goes to the else
        // branch as a disconfirmation.
        if ("true".equals(confirmVal)) { // confirmVal should be "true" or "false"
            // The confirmation value and its confidence are stored and recorded in the
            // created-data list before returning done.
            md.setElementData("confirm_value", confirmVal, 3, true);
            md.setElementData("confirm_confidence",
                            (String) reqParameters.get("confirm_confidence"),
                            2, true);
            elementDataCreatedStrBuff.append("confirm_value").append(",").
                append("confirm_confidence");
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            return "done";
        } else {
            md.setElementData("confirm_value", confirmVal, 3, true);
            md.setElementData("confirm_confidence",
                            (String) reqParameters.get("confirm_confidence"),
                            2, true);
            elementDataCreatedStrBuff.append("confirm_value").
                append(",").append("confirm_confidence");

            // Disconfirmed
            disconfirmCount++;
            md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));

            // The audio for this disconfirmation is derived from the new count. It may be null,
            // and that decides which branch is taken at the limit.
            VAudio disconfirmAud =
                VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);

            // At the limit with no audio, the element exits now. With audio, playMaxDisconfirmAud
            // plays it and disconfirmAction submits maxDisconfirmed, so the exit happens on the
            // following request.
            if (disconfirmLimitExists && disconfirmCount == maxDisconfirm) {
                if (disconfirmAud == null) {
                    VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                    return "max_disconfirmed";
                } else {
                    VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode,
                                            disconfirmAud, disconfirmAction);
                    VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                    return null;
                }
            } else {
                // Below the limit, the caller is sent back to capture, and the disconfirm audio
                // plays ahead of the initial prompt.
                md.setScratchData("state", "number");
                elementDataCreatedStrBuff =
                    promptForNumber(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);
                VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                return null;
            }
        }
    }

    /**
     * Builds the capture form. It clears element data from earlier attempts, sets the confidence,
     * N-best, secure logging and DTMF overlay properties, attaches prompts and event handlers, and
     * records the field's complete name in scratch. It returns the possibly replaced created-data
     * buffer, which the caller must keep using.
     */
    private StringBuffer promptForNumber(VMain vxml, VoiceElementData md, int inputMode,
            VAudio disconfirmAud, StringBuffer elementDataCreatedStrBuff)
    throws VException, ElementException {
        // Remove all the previously setup element data.
        String elementDataCreated = elementDataCreatedStrBuff.toString();
        // When earlier names exist, each is removed from the element data and a new empty buffer
        // takes the old one's place, so a re-capture after disconfirmation starts clean. The
        // caller's buffer object itself is not emptied; it is only replaced in the return value.
        if (!"".equals(elementDataCreated)) {
            VoiceElementUtil.removePriorElementData(md, elementDataCreated);
            elementDataCreated = "";
            elementDataCreatedStrBuff = new StringBuffer(64);
            elementDataCreatedStrBuff.append(elementDataCreated);
        }

        // Build the dialog.
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        VProperty prop = vxml.getProperties();
        // These are the defaults given to NoMatchPrompt and NoInputPrompt for use when the max
        // count settings are absent.
        int defaultMaxNomatch = 3;
        int defaultMaxNoinput = 3;

        // Repeats what addXmlBody already set, so the state is "number" whichever caller reaches
        // this method.
        md.setScratchData("state", "number");

        // The threshold comes from number_confidence_level, with "0.4" passed as the fallback.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode,
                config.getSettingValue("number_confidence_level", md),
                DEFAULT_NUMBER_CONFIDENCE);

        // The form name is replaced with FORM_NAME only when a unique-name format exists, and the
        // complete form name read below reflects the name chosen here.
        VForm form = VForm.getNew(pref, "start");

        if (form.getUniqueFormNameFormat() != null)
            form.setName(FORM_NAME);

        VBuiltInField field =
            VBuiltInField.getNew(pref, VBuiltInField.NUMBER,
                    NUMBER_FIELD_NAME, inputMode);

        boolean modal = config.getBooleanSettingValue("modal", false, md);

        // N-best applies only when speech is possible, so DTMF-only mode (1) skips it. For
        // example, a maxnbest of 0 or -2 becomes 1.
        if (inputMode != 1) {
            int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
            if(maxNBest <= 0) {
                maxNBest = 1;
            }
            MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
        }
        
        field.setModal(modal);

        boolean secureLogging =
                 config.getBooleanSettingValue("secure_logging", false, md);

        // The field may or may not already carry properties. Either a new property set is created
        // and attached or the flag is added to the existing one, so both branches end with the
        // secure logging flag present.
        VProperty fieldProp = field.getProperties();
        if (fieldProp == null) {
                fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging",
                             secureLogging ? "true" : "false");
                field.setProperties(fieldProp);
        } else {
                fieldProp.add("com.cisco.secureLogging",
                        secureLogging ? "true" : "false");
        }

        // Adds the DTMF overlay flag, and the interval when overlay is on, to the same property
        // set handled just above.
        addOverlayProperty(md, field);

        // The parent form is set first, and the complete item name taken afterwards is the key
        // under which addXmlBody later reads the number.
        field.setParentFormName(form.getCompleteFormName());
        String completeFieldName = field.getCompleteFormItemName();

        VoiceElementConfig.AudioGroup initialPrompt =
            config.getAudioGroup ("number_initial_audio_group", 1);

        VAudio aud = null;
        VAudio initialAud = null;

        // Without the initial audio group the form cannot be built, and the else branch throws
        // ElementException.
        if (initialPrompt != null) {
            initialAud = initialPrompt.constructAudio(md);

            // After a disconfirmation, the initial prompt is appended to the disconfirm audio, so
            // the caller hears the disconfirm message first and then the usual request for a
            // number.
            if (disconfirmAud != null) {
                disconfirmAud.add (initialAud);
                aud = disconfirmAud;
            }
            else
                aud = initialAud;

            field.setPromptCount(1, aud);

            NoMatchPrompt nomatch =
                new NoMatchPrompt(md,
                                  "number_nomatch_audio_group",
                                  "number_max_nomatch_count",
                                  getSubmitURL(),
                                  defaultMaxNomatch);
            field.add(nomatch.getEvent());

            NoInputPrompt noinput =
                new NoInputPrompt(md,
                                  "number_noinput_audio_group",
                                  "number_max_noinput_count",
                                  getSubmitURL(),
                                  defaultMaxNoinput);
            field.add(noinput.getEvent());

            // Help handling is added only when the help group has at least one entry.
            List list = config.getAudioGroupList("number_help_audio_group");
            if (list.size() > 0) {
                HelpPrompt help = new HelpPrompt(md, "number_help_audio_group");
                field.add(help.getEvent());
            }

            // Treat an empty or "." value as a nomatch.
            VAction throwNomatch =
                VAction.getNew(pref, VAction.ASSIGN, completeFieldName, "undefined", false);
            // Setting the field back to undefined before throwing nomatch lets the VoiceXML field
            // collect input again, instead of treating the "." or empty value as filled.
            throwNomatch.add(VAction.THROW, VAction.NOMATCH);
            
            // The final action logs the utterance, input mode, value and confidence. It then
            // declares completeNBestStr, fills it with the browser-specific N-best script, and
            // submits it together with number_confidence, which are the parameters read when the
            // state is "number".
            VAction finalAction = VoiceElementUtil.getUtteranceInteractionAssignment(
                completeFieldName + "$.utterance",
                completeFieldName + "$.inputmode",
                completeFieldName,
                completeFieldName + "$.confidence",
                pref,
                secureLogging);
            finalAction.add(VAction.getNew(pref, VAction.VAR,
                "completeNBestStr", "", true));
            finalAction.add(VAction.getNew(pref, VAction.SCRIPT, 
                    MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
            finalAction.add(VAction.VAR, "number_confidence",
                            completeFieldName + "$.confidence", false);
            finalAction.add(getSubmitURL(),
                            "lanrenor_vxmlLog number_confidence completeNBestStr");

            // The value is checked first: "." or an empty string takes the nomatch path, and
            // anything else runs the final action and submits.
            VIfGroup checkValueIfGroup = VIfGroup.getNew(pref);
            IfCondition cond = new IfCondition(completeFieldName,
                IfCondition.EXPRESSION, IfCondition.EQUALS, ".", true);
            cond.addORCondition(completeFieldName, IfCondition.EXPRESSION,
                IfCondition.EQUALS, "", true);
            checkValueIfGroup.add(cond, null, throwNomatch);
            checkValueIfGroup.add(null, finalAction);

            field.add(checkValueIfGroup);

            // The log block is added before the field, so it sits ahead of the field in the form.
            form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null,
                                "number_initial_audio_group", completeFieldName));
            form.add(field);

            vxml.add(form);

            // Saved last, once the form is complete; addXmlBody uses it on the next request to
            // read the number.
            md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
        }
        else
            throw new ElementException("The number_initial_audio_group is "
              + " required for " + md.getCurrentElement()
              + " voice element.");

        // This is either the caller's buffer unchanged or the fresh empty buffer created above.
        return elementDataCreatedStrBuff;
    }

    /**
     * Builds the yes/no confirmation form with its own confidence threshold, an optional replay
     * command, prompts, event handlers and yes audio. It then stores the field's complete name in
     * scratch so addXmlBody can read the answer.
     */
    private void promptForConfirm(VMain vxml, VoiceElementData md, int inputMode)
    throws VException, ElementException {

        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();

        int defaultMaxNomatch = 3;
        int defaultMaxNoinput = 3;

        md.setScratchData("state", "confirm");

        // Uses confirm_confidence_level, with "0.5" as the fallback, which is higher than the
        // capture default.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode,
                config.getSettingValue("confirm_confidence_level", md),
                DEFAULT_CONFIRM_CONFIDENCE);

        VForm form = VForm.getNew(pref, "start");

        if (form.getUniqueFormNameFormat() != null)
            form.setName(CONFIRM_FORM_NAME);

        // replay is read as a setting: only a case-insensitive "true" enables it, and null or any
        // other text leaves it off.
        String replayStr = config.getSettingValue("replay", md);
        boolean replay = false;
        if (replayStr != null && replayStr.equalsIgnoreCase("true"))
            replay = true;

        VBuiltInField confirmField =
            VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN,
                        CONFIRM_FIELD_NAME, inputMode);

        boolean modal = config.getBooleanSettingValue("modal", false, md);
        confirmField.setModal(modal);

        boolean secureLogging =
                 config.getBooleanSettingValue("secure_logging", false, md);

        VProperty fieldProp = confirmField.getProperties();
        if (fieldProp == null) {
                fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging",
                             secureLogging ? "true" : "false");
                confirmField.setProperties(fieldProp);
        } else {
                fieldProp.add("com.cisco.secureLogging",
                        secureLogging ? "true" : "false");
        }

        confirmField.setParentFormName(form.getCompleteFormName());
        String completeFieldName = confirmField.getCompleteFormItemName();

        VGrammar confirmGram = VGrammar.getNew(pref, true);

        // The replay event jumps back to the start of this confirmation form, which replays its
        // prompt. The event is always created but attached only when replay is on.
        VEvent event = VEvent.getNew(pref, "replay_event");
        event.addCount(1);
        event.setReprompt(1, false);
        event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM,
                            form.getCompleteFormName()));

        if (replay) {
            VLink link = null;
            // The replay grammar follows the input mode: DTMF key 3 for mode 1, the word "replay"
            // for mode 2, and both for mode 3.
            if (inputMode == 1) {
                confirmGram.setDtmfInline(new String[] { "3" });
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            }
            else if (inputMode == 2) {
                confirmGram.setSpeechInline(new String[] { "replay" });
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            }
            else {
                confirmGram.setSpeechInline(new String[] { "replay" });
                confirmGram.setDtmfInline(new String[] { "3" });
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            }

            confirmField.setLinks(link);
            confirmField.add(event);
        }

        VoiceElementConfig.AudioGroup initialPrompt =
                        config.getAudioGroup("confirm_initial_audio_group", 1);

        // As with capture, the confirm initial audio group is required, and its absence throws
        // ElementException.
        if (initialPrompt != null) {
            confirmField.setPromptCount(1,
                            initialPrompt.constructAudio(md));

            NoMatchPrompt nomatch =
                new NoMatchPrompt(md,
                                  "confirm_nomatch_audio_group",
                                  "confirm_max_nomatch_count",
                                  getSubmitURL(),
                                  defaultMaxNomatch);
            confirmField.add(nomatch.getEvent());

            NoInputPrompt noinput =
                new NoInputPrompt(md,
                                  "confirm_noinput_audio_group",
                                  "confirm_max_noinput_count",
                                  getSubmitURL(),
                                  defaultMaxNoinput);
            confirmField.add(noinput.getEvent());

            List list = config.getAudioGroupList("confirm_help_audio_group");
            if (list.size() > 0) {
                HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
                confirmField.add(help.getEvent());
            }

            // Logs the confirmation's utterance, input mode, value and confidence through the
            // five-argument form of getUtteranceInteractionAssignment.
            confirmField.add(VoiceElementUtil.getUtteranceInteractionAssignment(
                                    completeFieldName + "$.utterance",
                                    completeFieldName + "$.inputmode",
                                    completeFieldName,
                                    completeFieldName + "$.confidence",
                                    pref));

            // The yes audio plays only when the field is "true" and the group exists. For a
            // "false" answer nothing extra plays here; addXmlBody handles the disconfirmation on
            // the next request.
            VoiceElementConfig.AudioGroup yesPG =
                config.getAudioGroup("yes_audio_group", 1);
            if (yesPG != null) {
                VIfGroup ifg = VIfGroup.getNew(pref);
                ifg.add(MiscVoiceElementUtil.getConfirmIfCondition(
                        pref, completeFieldName, "true"), yesPG.constructAudio(md),
                        VoiceElementUtil.getAudioGroupInteractionAssignment(
                        "yes_audio_group", pref));
                confirmField.add(ifg);
            }

            // confirm_confidence is declared from the field's confidence and submitted with the
            // log variable. The field value itself is read by addXmlBody under the complete field
            // name saved below.
            VAction finalAction = VAction.getNew(pref, VAction.VAR,
                                                 "confirm_confidence",
                                                 completeFieldName + "$.confidence",
                                                 false);
            finalAction.add(getSubmitURL(),
                            "lanrenor_vxmlLog confirm_confidence");
            confirmField.add(finalAction);

            form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null,
                                "confirm_initial_audio_group", completeFieldName));
            form.add(confirmField);

            vxml.add(form);

            // Stored so that on the next request addXmlBody can look up the confirmation answer
            // under this name.
            md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH,
                    completeFieldName);
        }
        else
            throw new ElementException("The confirm_initial_audio_group is "
                    + "required for " + md.getCurrentElement() + ".");
    }

    /**
     * Adds DTMF overlay properties to a capture field when the input mode is not "voice"; a null
     * input mode also counts as not voice. Any exception is printed and swallowed, leaving the
     * field's properties as they were when the failure happened.
     */
    private static void addOverlayProperty(VoiceElementData md, VBuiltInField field) {
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        boolean dtmfOverlay = false;
        try {
            String inputmode = config.getSettingValue("inputmode", md);
            if (!"voice".equalsIgnoreCase(inputmode)) {
                dtmfOverlay = config.getBooleanSettingValue("dtmf_overlay", false, md);
                VProperty fieldProp = field.getProperties();
                if (fieldProp == null) {
                    fieldProp = VProperty.getNew(pref, "com.cisco.dtmfoverlay", 
                        dtmfOverlay ? "true" : "false");
                    field.setProperties(fieldProp);
                } else {
                    fieldProp.add("com.cisco.dtmfoverlay", dtmfOverlay ? "true" : "false");
                }

                // Example: overlay true with interval "1000ms" adds both the flag and the
                // interval, while overlay false adds only the flag, set to "false".
                if (dtmfOverlay) {
                    fieldProp.add("com.cisco.dtmfoverlayinterval", 
                        config.getSettingValue("dtmf_overlay_interval", md));
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
