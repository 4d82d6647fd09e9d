/*
 * Implements a voice element that collects a multi-digit number and then asks the caller a yes/no
 * confirmation, going back to digit capture when the caller says no. The getter methods describe
 * the element to configuration tools: its settings, audio groups, exit states and element data.
 * addXmlBody runs once per browser round trip and keeps a scratch "state" value that moves from
 * unset to "digit" to "confirm". On each pass it either emits the next VoiceXML form through
 * promptForDigit or promptForConfirm and returns null, or returns an exit-state name. Scratch data
 * carries the generated field names and the disconfirmation count between requests, so the posted
 * values can be found and the limit enforced.
 */
package com.lanrenor.server.voiceElement.digit;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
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

public class MBasicDigitWithConfirm
    extends VoiceElementBase
    implements LanrenorElement {

    public String getElementName() {
        return "Digits_With_Confirm";
    }

    public String getDescription() {
        return "The Digits_With_Confirm voice element captures a number entered "
        		+ "digit-by-digit by the caller and then presents a confirmation "
        		+ "menu allowing the caller to re-enter the number if so desired.";
    }
    
    public String getDisplayFolderName() {
        return "Number Capture";
    }

    /**
     * Builds the sixteen settings as a fixed-index array. Defaults and dependencies further down
     * are assigned by index, and getAudioGroups reads index 0 as the input-mode setting, so
     * reordering entries means updating those lines too. The trailing Integer(0)/null pair on the
     * count settings matches the "int >= 0" range in their descriptions, and the Float pair
     * matches 0.0 - 1.0.
     */
    public Setting[] getSettings() throws ElementException {
        Setting[] s = new Setting[16];
        s[0] = new Setting(Setting.INPUTMODE);
        s[1] = new Setting(Setting.NOINPUT_TIMEOUT);

        s[2] = new Setting(
            "digits_max_noinput_count",
            "Digits Max NoInput Count",
            "The maximum number of noinput events allowed "
            + "during digits capture. Possible values: int >= 0. 0 = infinite "
            + "noinputs. Default = 3.",
            true,   // visible
            true,   // isRetained
            true,   // globalSettable
            new Integer(0), null);

        s[3] = new Setting(
            "digits_max_nomatch_count",
            "Digits Max NoMatch Count",
            "The maximum number of nomatch events allowed "
        	+ "during digits capture. Possible values: int >= 0. 0 = infinite "
            + "nomatches. Default = 3.",
            true,   // visible
            true,   // isRetained
            true,   // globalSettable
            new Integer(0), null);
            
        s[4] = new Setting(
            "confirm_max_noinput_count",
            "Confirm Max NoInput Count",
            "The maximum number of noinput events allowed "
            + "during confirmation. Possible values: int >= 0. 0 = infinite "
            + "noinputs. Default = 3.",
            true,   // visible
            true,   // isRetained
            true,   // globalSettable
            new Integer(0), null);
       	
        s[5] = new Setting(
            "confirm_max_nomatch_count",
            "Confirm Max NoMatch Count",
            "The maximum number of nomatch events allowed "
            + "during confirmation. Possible values: int >= 0. 0 = infinite "
            + "nomatches. Default = 3.",
            true,   // visible
            true,   // isRetained
            true,   // globalSettable
            new Integer(0), null);

        s[6] = new Setting(
            "max_disconfirmed_count",
            "Max Disconfirmed Count",
            "The maximum number of times a captured input can be "
            + "disconfirmed. Possible values: int >= 0. 0 = infinite "
            + "disconfirmations. Default = 3.",
            true,   // visible
            true,   // isRetained
            true,   // globalSettable
            new Integer(0), null);

        s[7] = new Setting(
            "digits_confidence_level",
            "Digits Confidence Level",
            "The confidence level threshold "
            + "to use during digits capture. Possible values: decimal "
            + "(0.0 - 1.0). Default = 0.40.",
            true,    // visible
            true,    // isRetained
            true,    // globalSettable
            new Float(0.0f),
            new Float(1.0f));

        s[8] = new Setting(
            "confirm_confidence_level",
            "Confirm Confidence Level",
            "The confidence level threshold "
            + "to use during confirmation. Possible values: decimal (0.0 - "
            + "1.0). Default = 0.50.",
            true,    // visible
            true,    // isRetained
            true,    // globalSettable
            new Float(0.0f),
            new Float(1.0f));

        s[9] = new Setting(
            "min_digit",
            "Min Digits",
            "This is the minimum number of digits permitted by the voice element.",
            true,
            true,
            true,
            Setting.INT);

        s[10] = new Setting(
            "max_digit",
            "Max Digits",
            "This is the maximum number of digits permitted by the voice element.",
            true,
            true,
            true,
            Setting.INT);
            
        s[11] = new Setting(
            "modal",
            "Disable Hotlinks",
            "Whether or not to disable all Hotlink elements and Local Hotlinks for"
            + " the duration of this element.",
            true,
            true,
            true,
            Setting.BOOLEAN);
            
        s[12] = new Setting(
            "secure_logging",
            "Secure Logging",
            "Whether or not to enable logging of potentially sensitive data of "
            + "the Digits_With_Confirm element. If set to true, the element's "
            + "potentially sensitive data will not log. Default = false.",
            true,
            true,
            true,
            Setting.BOOLEAN);
            
        s[13] = new Setting(
            "maxnbest",
            "Maxnbest",
            "Specifies the maximum number of speech recognition results that can "
            + "be generated per voice input. Possible values: int >= 1. Default "
            + "= 1.",
            true,
            true,
            true,
            Integer.valueOf(1), null);
        
        s[14] = new Setting(
    		"dtmf_overlay",
            "DTMF Overlay",
            "Generates random DTMF Digits tone at random duration while DTMF "
            + "recognition in progress",
            true,
            true,
            true,
            Setting.BOOLEAN);
        
        s[15] = new Setting(
    		"dtmf_overlay_interval",
            "DTMF Overlay Interval",
            "Time Interval (in ms) between two DTMF tones generation (+-25% of mentioned duration, " 
            + "e.g. between 750ms - 1250ms for 1000ms)",
            true,
            true,
            true,
            Setting.STRING);
        
        // Defaults are set by index. min_digit and max_digit (indexes 9 and 10) get none, so
        // promptForDigit throws until both are configured.
        s[0].setDefaultValue("both");
        s[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
        s[2].setDefaultValue("3");
        s[3].setDefaultValue("3");
        s[4].setDefaultValue("3");
        s[5].setDefaultValue("3");
        s[6].setDefaultValue("3");
        s[7].setDefaultValue("0.40");
        s[8].setDefaultValue("0.50");
        s[11].setDefaultValue("false");
        s[12].setDefaultValue("false");
        s[13].setDefaultValue("1");
        s[14].setDefaultValue("false");
        s[15].setDefaultValue("1000ms");
       
        // deps1 ties a setting to input mode "both" or "voice", and deps2 ties it to "both" or
        // "dtmf". So the confidence levels and maxnbest follow speech input, and the DTMF overlay
        // follows keypad input.
        Dependency dep1 = new Dependency(s[0].getRealName(), "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(s[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency dep3 = new Dependency(s[0].getRealName(), "dtmf", Dependency.EQUAL);
        Dependency[] deps1 = {dep1, dep2};
        Dependency[] deps2 = {dep1, dep3};
        s[7].setDependencies(deps1);
        s[8].setDependencies(deps1);
        s[13].setDependencies(deps1);
        s[14].setDependencies(deps2);
        
        // The overlay interval depends only on dtmf_overlay being "true", and only through that on
        // input mode.
        Dependency dep4 = new Dependency(s[14].getRealName(), "true", Dependency.EQUAL);
        Dependency[] deps3 = {dep4};
        s[15].setDependencies(deps3);
        
        return s;
    }

    /**
     * These three names must match the HashMap keys used in getAudioGroups, or a group would have
     * no display slot.
     */
    public String[] getAudioGroupDisplayOrder() {
        String[] s = new String[3];
        s[0] = "Digits Capture";
        s[1] = "Digits Confirm";
        s[2] = "End";
        return s;
    }

    /**
     * Groups are keyed by display name into three arrays: four for capture, five for confirmation
     * and one for the end. The lowercase real names are the ones addXmlBody and its helpers look
     * up in the configuration.
     */
    public HashMap getAudioGroups() throws ElementException {
        HashMap h = new HashMap(3);
        AudioGroup[] s = new AudioGroup[4];
        AudioGroup[] s2 = new AudioGroup[5];
        AudioGroup[] s3 = new AudioGroup[1];

        s[0] = new AudioGroup(
            "digits_initial_audio_group",
            "Digits Initial",
            "This audio group will be played on entry into the voice element.",
            true,
            true);
        s[1] = new AudioGroup(
            "digits_nomatch_audio_group",
            "Digits NoMatch",
            "This audio group will be played when the caller enters an invalid "
            + "number.",
            false,
            false);
        s[2] = new AudioGroup(
            "digits_noinput_audio_group",
            "Digits NoInput",
            "This audio group will be played when the caller does not respond "
            + "to the audio group to enter a digit value.",
            false,
            false);
        s[3] = new AudioGroup(
            "digits_help_audio_group",
            "Digits Help",
            "This audio group will be played when the caller says 'help' "
            + "after being prompted to enter a digit value.",
            false,
            false);
        s2[0] = new AudioGroup(
            "confirm_initial_audio_group",
            "Confirm Initial",
            "This audio group will be played after the caller enters a digit "
            + "value, requesting the caller's confirmation of that number.",
            true,
            true);
        s2[1] = new AudioGroup(
            "confirm_nomatch_audio_group",
            "Confirm NoMatch",
            "This audio group will be played when the caller enters an invalid "
            + "confirmation.",
            false,
            false);
        s2[2] = new AudioGroup(
            "confirm_noinput_audio_group",
            "Confirm NoInput",
            "This audio group will be played when the caller does not respond "
            + "to the audio group to verify the number entered.",
            false,
            false);
        s2[3] = new AudioGroup(
            "confirm_help_audio_group",
            "Confirm Help",
            "This audio group will be played when the caller says 'help' "
            + "after being prompted to verify the number entered.",
            false,
            false);
        s2[4] = new AudioGroup(
	        "disconfirmed_audio_group",
	        "Disconfirmed",
	        "This audio group will be played when the caller disconfirms the "
	        + "digit value entered.",
	        false,
	        false);
        s3[0] = new AudioGroup(
	        "yes_audio_group",
	        "Yes",
	        "This audio group will be played when the caller confirms the "
	        + "digit value entered.",
	        false,
	        true);
        h.put("Digits Capture", s);
        h.put("Digits Confirm", s2);
        h.put("End", s3);
        
        // After audio groups have been initialized for this voice element
        // set up necessary dependencies.
        Setting[] settings = getSettings();
        Dependency dep1 = new Dependency(settings[0].getRealName(), "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(settings[0].getRealName(), "voice", Dependency.EQUAL);
        Dependency[] deps1 = {dep1, dep2};
        s[3].setDependencies(deps1);
        s2[3].setDependencies(deps1);
        return h;
    }

    /**
     * The four exit states correspond to the strings addXmlBody returns: "done", "max_nomatch",
     * "max_noinput" and "max_disconfirmed".
     */
    public ExitState[] getExitStates() throws ElementException {
        ExitState[] s = new ExitState[4];
        s[0] = new ExitState(ExitState.DONE);
        s[1] = new ExitState(ExitState.MAX_NOMATCH);
        s[2] = new ExitState(ExitState.MAX_NOINPUT);
        s[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

        return s;
    }

    /**
     * Only three items are declared here. addXmlBody also writes confirm_value,
     * value_secureLogging and any n-best entries during a run.
     */
    public ElementData[] getElementData() throws ElementException {
        ElementData[] s = new ElementData[3];
        s[0] = new ElementData(ElementData.VALUE);
        s[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        s[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);
        
        return s;
    }

    /**
     * Form names are applied only when the form reports a unique-name format, so these constants
     * may not appear in the generated markup.
     */
    protected static final String FORM_NAME         = "digitWCMainForm";
    protected static final String CONFIRM_FORM_NAME = "digitWCConfirmForm";

    private static final String DIGIT_FIELD_NAME = "digit_capture_fld";
    /**
     * Key under which promptForDigit saves the full generated field name, so the next request can
     * look up the caller's digits under that exact parameter name.
     */
    private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    private static final String DEFAULT_DIGIT_CONFIDENCE = "0.4";

    private static final String CONFIRM_FIELD_NAME = "digit_confirm_fld";
    /**
     * Same role as the main-field scratch key, but for the confirmation field whose value
     * addXmlBody reads as confirmVal.
     */
    private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
    private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";

    private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
    private static final String DEFAULT_OVERLAY_INTERVAL = "1000ms";

    // Overrides the same function in VoiceElementBase.
    public String addXmlBody(VMain vxml,
                             Hashtable reqParameters,
                             VoiceElementData md)
        throws VException, ElementException {

        // Returns null while the element still needs another page, after adding that page to vxml.
        // It returns an exit-state name once finished. Each call first applies shared properties
        // and checks for limit flags, then branches on the scratch "state".
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        VProperty prop = vxml.getProperties();
        
        // The no-input timeout property is written on every pass, falling back to "5s" when the
        // setting is absent.
        String timeout = config.getSettingValue("noinput_timeout", md);
        if (timeout == null)
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        else
            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);

        // Comma-separated names of element data written in earlier rounds; an empty string means
        // nothing was recorded yet.
        String elementDataCreated = md.getElementData(md.getCurrentElement(),
                                        "element_data_created");
        if(elementDataCreated == null) {
            elementDataCreated = "";
        }
        // These flags arrive in the request posted by an earlier page's handlers. For example,
        // disconfirmAction below posts maxDisconfirmed. They are checked before any state handling
        // so that reaching a limit always ends the element.
        if(reqParameters.get("maxNoMatch") != null) {
            return "max_nomatch";
        }
        else if(reqParameters.get("maxNoInput") != null) {
            return "max_noinput";
        }
        else if(reqParameters.get("maxDisconfirmed") != null) {
            return "max_disconfirmed";
        }
        // The older "recognition" setting is consulted when "inputmode" is absent, and "both" is
        // the final fallback.
        String inputmode = config.getSettingValue("inputmode", md);
        if (inputmode == null)
            inputmode = config.getSettingValue("recognition", md);
        if (inputmode == null)
            inputmode = "both";

        boolean disconfirmLimitExists = false;
        // Starts at 3 and is overridden by the setting. A non-numeric value makes parseInt throw.
        // Any value of 0 or below leaves disconfirmLimitExists false, which means unlimited
        // retries: "0" gives no limit, while "2" ends the element after the second "no".
        int MAX_DISCONFIRM = 3;
        String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count",md);
        if( maxDisconfirmStr != null) {
            MAX_DISCONFIRM = Integer.parseInt(maxDisconfirmStr);
        }
        // 0 means an unlimited number of disconfirmations
        if(MAX_DISCONFIRM > 0) {
            disconfirmLimitExists = true;
        }
        // The counter lives in scratch data as a string so it survives between requests; it is
        // seeded with "0" on the first call and parsed back each time.
        String disconfirmCountStr = (String)md.getScratchData("disconfirmCount");
        if(null == disconfirmCountStr) {
            md.setScratchData("disconfirmCount", "0");
        }
        int disconfirmCount = Integer.parseInt((String)md.getScratchData("disconfirmCount"));

        int vInputMode;
        // Numeric mode codes used by both prompt builders and the replay grammar: 1 is keypad
        // only, 2 is speech only ("voice" or "asr"), and 3 covers everything else, including
        // "both" and unknown values.
        if("dtmf".equalsIgnoreCase(inputmode))
            vInputMode = 1;
        else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode))
            vInputMode = 2;
        else
            vInputMode = 3;
            
        // Action used when the maximum number of disconfirmations is reached.
        VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment(
            "disconfirmed_audio_group", pref);
        // This action is built on every call but used only when the limit is reached and
        // disconfirm audio exists. It sets maxDisconfirmed to true and posts it back, so the next
        // call exits through the check above.
        disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true", true);
        disconfirmAction.add(getSubmitURL(),
                             "lanrenor_vxmlLog maxDisconfirmed");
                        
        String state = (String)md.getScratchData("state");

        // The confirmation answer is looked up under the field name promptForConfirm saved. It
        // stays null until a confirmation form has been submitted.
        String submittedConfirmFieldName =
            (String)md.getScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH);
            
        String confirmVal = null;
        if (submittedConfirmFieldName != null)
            confirmVal =
                (String)reqParameters.get(submittedConfirmFieldName);

        // turnOnLogging is the inverse of secure_logging and is passed as the logging flag when
        // storing the captured digits.
        boolean secureLogging =
            config.getBooleanSettingValue("secure_logging", false, md);

        // compute secure logging
        boolean turnOnLogging = true;
        if (secureLogging)
            turnOnLogging = false;
            
        // The buffer collects the names of element data written in this round; it is saved back as
        // element data before every return that continues the element.
        StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
        
        // If this is the first time we're running...
        if (state == null) {
            // First pass: no state is stored yet, so only the digit form is emitted.
            md.setScratchData("state", "digit");
            elementDataCreatedStrBuff = promptForDigit(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            return null; // not done yet.
        }
        // If this is the first time we are preparing for the confirmation...
        else if (state.equals("digit")) {
            // Second pass: the caller has answered the digit form, so the posted digits and
            // confidence are recorded before the confirmation form is emitted.
            String submittedMainFieldName =
                (String)md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
            String digitCaptureField = null;
            if (submittedMainFieldName != null)
                digitCaptureField = (String)reqParameters.get(submittedMainFieldName);
 
            // digit_confidence and completeNBestStr are the variables posted by the final action
            // built in promptForDigit.
            String digitConfidence = (String)reqParameters.get("digit_confidence");

            String completeNBestStr =
                (String)reqParameters.get("completeNBestStr");
            // With secure logging on, the real value is stored with logging disabled. A masked
            // "*****" copy under value_secureLogging is stored with logging enabled and recorded
            // in the created-data list.
            md.setElementData("value", digitCaptureField, 0, turnOnLogging);
            //it's stored as confidential, but is of STRING type
            //with stored value "*****" so that's ok
            if (secureLogging) {
                md.setElementData("value_secureLogging", "*****", 0, true);
                elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
            }
            md.setElementData("value_confidence", digitConfidence, 2, true);
            elementDataCreatedStrBuff.append("value,value_confidence");
            // The n-best string is parsed and logged only when the page actually posted one.
            if (completeNBestStr != null) {
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
            }
            md.setScratchData("state", "confirm");
            promptForConfirm(vxml, md, vInputMode);
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            return null; // not done yet.
        }

        // Handle the result of the confirmation.
        else {
            // Only the exact string "true" counts as confirmation; "false", any other value or a
            // missing answer (null) is treated as a disconfirmation.
            if("true".equals(confirmVal)) {
               	
               	// The confirm value and confidence are recorded before returning "done", so they
               	// stay available as element data after exit.
               	md.setElementData("confirm_value", confirmVal,
                        3, true);
                md.setElementData("confirm_confidence",
                        (String)reqParameters.get("confirm_confidence"), 2, true);
                elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");
               	VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                return "done";
            } else {
                md.setElementData("confirm_value", confirmVal,
                        3, true);
                md.setElementData("confirm_confidence",
                        (String)reqParameters.get("confirm_confidence"), 2, true);
                elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");
                // Trace with the default limit of 3: the third "no" raises the count to 3 and
                // equals MAX_DISCONFIRM. With no disconfirm audio the element returns
                // "max_disconfirmed" at once; otherwise the audio plays and disconfirmAction posts
                // the flag, ending the element on the next request.
                disconfirmCount++;
               	md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
                // The audio may depend on how many disconfirmations have happened so far, and it
                // may be null, which the branches below handle.
                VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);
                if(disconfirmLimitExists && disconfirmCount == MAX_DISCONFIRM) { 
                    if(disconfirmAud == null) { 
                        VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                        return "max_disconfirmed";
                    } else {
                        VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode, disconfirmAud, disconfirmAction);
                        VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                        return null;
                    }
                } else { 
                    // Below the limit, the caller is sent back to digit capture. Any disconfirm
                    // audio is played ahead of the initial prompt, and promptForDigit clears the
                    // data recorded in this round.
                    md.setScratchData("state", "digit");
                    elementDataCreatedStrBuff = promptForDigit(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);
                    VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
                    return null;
                }
               
            }
        }
    }
    
    /**
     * Builds the digit-capture form and returns the buffer the caller must keep using. When
     * earlier element data exists, the buffer passed in is replaced by a fresh empty one.
     */
    private StringBuffer promptForDigit(
        VMain vxml, VoiceElementData md, int inputMode, VAudio disconfirmAud, StringBuffer elementDataCreatedStrBuff)
        throws VException, ElementException {

        // A non-empty list means a previous round stored value and confirm data. These items are
        // removed so a re-entry does not leave stale values, and recording starts over from an
        // empty buffer.
        String elementDataCreated = elementDataCreatedStrBuff.toString();
        if(!"".equals(elementDataCreated)) {
            VoiceElementUtil.removePriorElementData(md, elementDataCreated);
            elementDataCreated = null;
            elementDataCreatedStrBuff = new StringBuffer(64);
            elementDataCreatedStrBuff.append("");
        }
        
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        VProperty prop = vxml.getProperties();
        int DEFAULT_MAX_NOMATCH = 3;
        int DEFAULT_MAX_NOINPUT = 3;
        
        md.setScratchData("state", "digit");
        // Sets the recognition confidence threshold for this page, using the configured digits
        // level or "0.4" when it is unset.
        VoiceElementUtil.addConfidenceProperty(
            vxml,
            inputMode,
            config.getSettingValue("digits_confidence_level", md),
            DEFAULT_DIGIT_CONFIDENCE);
        
        VForm form = VForm.getNew(pref, "start");
        if (form.getUniqueFormNameFormat() != null)
            form.setName(FORM_NAME);
        
        VBuiltInField field = null;
        
        // Both bounds are required and must be positive; non-numeric text makes parseInt throw.
        // Equal bounds give a fixed-length field, so min 4 and max 4 accept exactly four digits.
        // Differing bounds use the two-bound form, so min 4 and max 10 accept four to ten digits.
        String minStr = config.getSettingValue("min_digit", md);
        String maxStr = config.getSettingValue("max_digit", md);
        if (minStr == null || maxStr == null) {
            throw new ElementException("max_digit and min_digit cannot be zero or null for " 
        		+ md.getCurrentElement() + " voice element.");
        }
        else {
            int min = Integer.parseInt(minStr);
            int max = Integer.parseInt(maxStr);
            if (min<= 0 || max <= 0)
            {
                throw new ElementException("max_digit and min_digit value should be greater than zero for " 
        			+ md.getCurrentElement() + " voice element.");
            }
            else if (min == max)
                field = VBuiltInField.getNew(pref, DIGIT_FIELD_NAME, inputMode, min);
            else
                field = VBuiltInField.getNew(pref, DIGIT_FIELD_NAME,
                                             inputMode, min, max);
        }
        
        boolean modal =
            config.getBooleanSettingValue("modal", false, md);
        field.setModal(modal);
        
        boolean secureLogging =
            config.getBooleanSettingValue("secure_logging", false,
                                          md);
                                          
        // The field may have no property set yet, so one is created with the secure-logging flag;
        // otherwise the flag is added to the existing set.
        VProperty fieldProp = field.getProperties();
        
        if (fieldProp == null) {
            fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging",
                                           secureLogging ? "true" : "false");
            field.setProperties(fieldProp);
        }
        else {
            fieldProp.add("com.cisco.secureLogging",
                          secureLogging ? "true" : "false");
        }
        
        // This reads the raw setting without the "recognition" fallback, so an unset value is
        // treated as not voice-only and the overlay properties are still added.
        String inputmode = config.getSettingValue("inputmode", md);
        
        // DTMF overlay applies unless recognition is voice only
        if(!"voice".equalsIgnoreCase(inputmode)) {
	        boolean dtmfOverlay = config.getBooleanSettingValue("dtmf_overlay", false, md);
	        if (fieldProp == null) {
                fieldProp = VProperty.getNew(pref, "com.cisco.dtmfoverlay",
                		dtmfOverlay ? "true" : "false");
                field.setProperties(fieldProp);
	        } else {
	        	fieldProp.add("com.cisco.dtmfoverlay",
                    dtmfOverlay ? "true" : "false");
	        }
	        // The interval is attached only when the overlay is on; its configured default is
	        // "1000ms".
	        if(dtmfOverlay) {
	        	fieldProp.add("com.cisco.dtmfoverlayinterval",
	                    config.getSettingValue("dtmf_overlay_interval", md));
	        }
        }
        
        // The n-best count applies only when speech is possible (mode not 1). Zero or negative
        // values are raised to 1, and the result is written to the document-level properties
        // rather than to the field.
        if (inputMode != 1)
        {
            int maxnbest =
                config.getIntSettingValue("maxnbest", 1, md);
                
            if (maxnbest <= 0)
                maxnbest = 1;
                
            MiscVoiceElementUtil.setFormProperty(
                pref.getBrowserType(), prop, Integer.toString(maxnbest));
        }
        
        // The parent form is set before the complete item name is read. That name is then used in
        // the shadow-variable expressions below and saved to scratch.
        field.setParentFormName(form.getCompleteFormName());
        String completeFieldName = field.getCompleteFormItemName();
        
        VoiceElementConfig.AudioGroup initialPrompt =
            config.getAudioGroup(
                "digits_initial_audio_group",
                1);
        VAudio aud = null;
        VAudio initialAud = null;
        // The initial prompt group is required, and its absence throws. After a disconfirmation
        // the initial audio is appended to the disconfirm audio, so the caller hears the
        // disconfirm message first and then the normal prompt.
        if (initialPrompt != null) {
            //After a disconfirmation, the disconfirm audio is played
            //before the 'Initial' audio group.
            initialAud = initialPrompt.constructAudio(md);
            if( disconfirmAud != null ) {
                disconfirmAud.add(initialAud);
                aud = disconfirmAud; 
            } else {
                aud = initialAud;
            }
            field.setPromptCount(1, aud);
        }
        else {
            throw new ElementException(
                "The digits_initial_audio_group is "
                + " required for " + md.getCurrentElement() + " voice element.");
        }
        
        // The no-match and no-input handlers read their limits from the digits-specific settings,
        // defaulting to 3, and are given the submit URL used to report the limit back.
        NoMatchPrompt nomatch =
            new NoMatchPrompt(md, "digits_nomatch_audio_group",
                "digits_max_nomatch_count", getSubmitURL(), DEFAULT_MAX_NOMATCH);
        field.add(nomatch.getEvent());
        
        NoInputPrompt noinput =
            new NoInputPrompt(md, "digits_noinput_audio_group",
                "digits_max_noinput_count", getSubmitURL(), DEFAULT_MAX_NOINPUT);
        field.add(noinput.getEvent());
        
        // The help handler is added only when at least one help audio group is configured.
        List list = config.getAudioGroupList("digits_help_audio_group");
        if (list.size() > 0) {
            HelpPrompt help =
                new HelpPrompt(md, "digits_help_audio_group");
            field.add(help.getEvent());
        }
        
        // Logs the utterance, input mode, value and confidence for the field, honoring the
        // secure-logging flag.
        field.add(
            VoiceElementUtil.getUtteranceInteractionAssignment(
                completeFieldName + "$.utterance",
                completeFieldName + "$.inputmode",
                completeFieldName,
                completeFieldName + "$.confidence",
                pref,
                secureLogging));

		// The final action declares completeNBestStr, runs the browser-specific n-best script and
		// copies the field confidence into digit_confidence. It then posts both variables, which
		// addXmlBody reads in the "digit" state.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true);
		finalAction.add(VAction.getNew(pref, VAction.SCRIPT,
			MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
		finalAction.add(VAction.getNew(pref, VAction.VAR,
			"digit_confidence",
			completeFieldName + "$.confidence", false));
		finalAction.add(getSubmitURL(),
                        "lanrenor_vxmlLog digit_confidence"
			+ " completeNBestStr");
               
        field.add(finalAction);
        // The log block for the initial audio group is added to the form before the field itself.
        form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
            pref, null,
            "digits_initial_audio_group", completeFieldName));
        form.add(field);
        vxml.add(form);
        
        // Saved last, so the next request looks up the digits under this exact generated name.
        md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
        return elementDataCreatedStrBuff;
    }
    
    /**
     * Builds the yes/no confirmation form. Its structure mirrors promptForDigit, but the field is
     * a built-in boolean, and there is an optional replay link and optional "yes" audio.
     */
    private void promptForConfirm(
        VMain vxml, VoiceElementData md, int inputMode)
        throws VException, ElementException {
        
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        int DEFAULT_MAX_NOMATCH = 3;
        int DEFAULT_MAX_NOINPUT = 3;
        md.setScratchData("state", "confirm");
        VoiceElementUtil.addConfidenceProperty(
            vxml,
            inputMode,
            config.getSettingValue("confirm_confidence_level", md),
            DEFAULT_CONFIRM_CONFIDENCE);
            
        VForm form = VForm.getNew(pref, "start");
        if (form.getUniqueFormNameFormat() != null)
            form.setName(CONFIRM_FORM_NAME);
        
        // "replay" is not among the declared settings, but is still read from the configuration;
        // only a case-insensitive "true" enables it.
        String replayStr = config.getSettingValue("replay", md);
        
        boolean replay = false;
        if (replayStr != null &&
            replayStr.equalsIgnoreCase("true")) {
            replay = true;
        }
        
        VBuiltInField confirmField = VBuiltInField.getNew(pref, 
        	VBuiltInField.BOOLEAN, CONFIRM_FIELD_NAME, inputMode);
        
        boolean modal = config.getBooleanSettingValue("modal", false, md);
        confirmField.setModal(modal);
        
        boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);
        VProperty fieldProp = confirmField.getProperties();
        
        if (fieldProp == null) {
            fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging",
                                           secureLogging ? "true" : "false");
            confirmField.setProperties(fieldProp);
        }
        else {
            fieldProp.add("com.cisco.secureLogging",
                          secureLogging ? "true" : "false");
        }
        
        confirmField.setParentFormName(form.getCompleteFormName()); 
        String completeFieldName = confirmField.getCompleteFormItemName();
        // The grammar and replay event are always created but only attached when replay is on. The
        // event jumps back to the start of this form with reprompt turned off.
        VGrammar confirmGram = VGrammar.getNew(pref, true);
        VEvent event = VEvent.getNew(pref, "replay_event");
        event.addCount(1);
        event.setReprompt(1, false);
        event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM, form.getCompleteFormName()));
        
        if(replay) {
            // Link that lets the caller replay the confirmation prompt.
            VLink link = null;
            // The replay trigger follows the mode code: key "3" for keypad only, the word "replay"
            // for speech only, and both for mixed input.
            if (inputMode == 1) {
                confirmGram.setDtmfInline(new String[] {"3"});
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            } else if (inputMode == 2) {
                confirmGram.setSpeechInline(new String[] {"replay"});
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            } else {
                confirmGram.setSpeechInline(new String[] {"replay"});
                confirmGram.setDtmfInline( new String[] {"3"});
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            }
            confirmField.setLinks(link);
            confirmField.add(event);
        }           
        
        // The confirmation prompt group is required and throws when missing.
        VoiceElementConfig.AudioGroup initialPrompt =
            config.getAudioGroup(
                "confirm_initial_audio_group",
                1);
        VAudio aud = null;
        if (initialPrompt != null) {
            aud = initialPrompt.constructAudio(md);  
            confirmField.setPromptCount(1, aud);
        }
        else {
            throw new ElementException(
                "The confirm_initial_audio_group is"
                + " required for " + md.getCurrentElement() + " voice element.");
        }
        
        // The confirmation limits come from the confirm-specific count settings, each defaulting
        // to 3.
        NoMatchPrompt nomatch =
            new NoMatchPrompt(md, "confirm_nomatch_audio_group",
                "confirm_max_nomatch_count", getSubmitURL(), DEFAULT_MAX_NOMATCH);
        confirmField.add(nomatch.getEvent());
        
        NoInputPrompt noinput =
            new NoInputPrompt(md, "confirm_noinput_audio_group",
                "confirm_max_noinput_count",getSubmitURL(), DEFAULT_MAX_NOINPUT);
        confirmField.add(noinput.getEvent());
        
        List list = config.getAudioGroupList("confirm_help_audio_group");
        if (list.size() > 0) {
            HelpPrompt help =
                new HelpPrompt(md, "confirm_help_audio_group");
            confirmField.add(help.getEvent());
        }

        // Unlike the digit field, this logging call is made without the secure-logging argument.
        confirmField.add(
            VoiceElementUtil.getUtteranceInteractionAssignment(
                completeFieldName + "$.utterance",
                completeFieldName + "$.inputmode",
                completeFieldName,
                completeFieldName + "$.confidence",
                pref));

        // When a "yes" audio group exists, it plays only when the field value is true, together
        // with its interaction record.
        VIfGroup ifg = null;
        VoiceElementConfig.AudioGroup yesPG =
            config.getAudioGroup("yes_audio_group",
                                 1);
        if (yesPG != null)
        {
            ifg = VIfGroup.getNew(pref);
            ifg.add(
                MiscVoiceElementUtil.getConfirmIfCondition(
                    pref, completeFieldName, "true"),
                yesPG.constructAudio(md),
                VoiceElementUtil.getAudioGroupInteractionAssignment(
                    "yes_audio_group", pref));
            confirmField.add(ifg);
        }

		// Copies the field confidence into confirm_confidence and posts it, which is where the
		// confirm branch of addXmlBody gets the value.
		VAction finalAction = VAction.getNew(pref, VAction.VAR, "confirm_confidence",
			completeFieldName + "$.confidence", false);
		finalAction.add(getSubmitURL(),
                        "lanrenor_vxmlLog confirm_confidence");
		confirmField.add(finalAction);
        
		form.add(
            VoiceElementUtil.getInitialAudioGroupLogBlock(
                pref, null,
                "confirm_initial_audio_group",
                completeFieldName));
        form.add(confirmField);
        vxml.add(form);
        // Saved so the next call can read the caller's answer as confirmVal.
        md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);
    }
}
