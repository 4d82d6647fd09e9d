/*
 * Implements a call-transfer voice element in two phases that share request parameter names across
 * two requests. The metadata methods declare the settings, audio groups, exit states and element
 * data, and addXmlBody reads them back by the same string ids. On the first request, with neither
 * the transfer field nor error_var present, addXmlBody builds a VXML form. The form holds an
 * optional initial audio block, a transfer tag with one error handler per telephony error event,
 * and conditions that map each transfer outcome to optional audio plus a submit. On the next
 * request the submitted outcome or error name is stored as element data and turned into an exit
 * state name.
 */
package com.lanrenor.server.voiceElement.transfer;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.call.VTransfer;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.IfCondition;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VMain;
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
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.lanrenor.server.xml.VoiceElementConfigException;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The Transfer VoiceElement.
 */
public class MTransfer extends VoiceElementBase implements LanrenorElement {

    //
    // Constants
    //

    /**
     * This is the Form name.
     */
    protected static final String FORM_NAME = "transferForm";

    /**
     * This is the Field name.
     */
    private static final String FIELD_NAME = "Mtransfer";

    //
    // ElementInterface
    //

    /**
     * @see com.lanrenor.server.voiceElement.ElementInterface#getElementName()
     */
    public String getElementName() {
        // Besides naming the element, this string is placed into the missing-number error message
        // that addXmlBody throws.
        return "Transfer";
    }

    /**
     * @see com.lanrenor.server.voiceElement.ElementInterface#getDescription()
     */
    public String getDescription() {
        return "This voice element performs a call transfer, sending the caller to a designated phone number (including extension if applicable). " +
        		"This does not signify the end of the call, however. The person who was called can hang up and the application can then continue.";
    }

    /**
     * @see com.lanrenor.server.voiceElement.ElementInterface#getDisplayFolderName()
     */
    public String getDisplayFolderName() {
        return "Call Control";
    }

    /**
     * @see com.lanrenor.server.voiceElement.ElementInterface#getSettings()
     */
    public Setting[] getSettings() throws ElementException {

        // Eight settings, addressed below by fixed index: 1 to 4 get defaults and 7 gets the
        // bridge dependency. Inserting or reordering an entry means updating those indices too.
        Setting[] settingArray = new Setting[8];
        settingArray[0] = new Setting("transfer_destination", "Transfer Destination",
                "This setting specifies the phone number to which " + "the voice element is to connect.", true, true, true, Setting.STRING);
        settingArray[1] = new Setting("destination_type", "Destination Type", "This setting specifies the type of transfer destination to which "
                + "the voice element is to connect, either tel or sip.", true, true, true, new String[] { "tel", "sip" });
        settingArray[2] = new Setting("connect_timeout", "Connect Timeout",
                "The maximum time (in seconds) the voice element is "
                        + "allowed to wait for an answer. Possible values are positive integer values "
                        + "followed by " + "s, for example, 50s. Default = 60s.", true, true, true, Setting.STRING);
        settingArray[3] = new Setting("max_transfer_time", "Max Transfer Time",
                "The maximum duration (in seconds) the transfer is "
                        + "allowed to last. Possible values are non-negative integer values followed by s, "
                        + "for example, 100s. Default = 0s (means no limit). This setting only applies "
                        + "when Bridge is set to true.", false, true, true, Setting.STRING);
        settingArray[4] = new Setting("bridge", "Bridge", "Determines whether the application remains connected "
                + "to the caller after the transfer is initiated. Possible values are: true | false. " + "Default = false. When set to false "
                + "(i.e. a blind transfer), the application redirects the caller to the callee without " + "remaining in the connection; the "
                + "transfer outcome is completely unsupervised. When set to true (i.e. a bridge " + "transfer), the application stays "
                + "connected to the caller and adds the callee to the connection for the duration " + "of the transferred call.", true, true, true,
                Setting.BOOLEAN);
        settingArray[5] = new Setting("transfer_audio", "Transfer Audio", "URI of audio file to be play while connecting the call.", false, true,
                true, Setting.STRING);
        settingArray[6] = new Setting("aai", "aai", "A string containing data sent to an application on the far-end.", false, true, true,
                Setting.STRING);
        settingArray[7] = new Setting("terminate_on_dtmf", "Terminate on DTMF", "DTMF char input for terminating the transfer", false, true,
                true, Setting.STRING);
        // Setting default values
        settingArray[1].setDefaultValue("tel");
        // The default "60s" is turned into 60 by the connect_timeout parsing in addXmlBody: the
        // text before the first 's' is kept and parsed as an integer.
        settingArray[2].setDefaultValue("60s");
        settingArray[3].setDefaultValue("0s");
        settingArray[4].setDefaultValue("false");

        // Setting dependencies
        Dependency[] bridgeDependencies = new Dependency[] { new Dependency("bridge", "true", Dependency.EQUAL) };
        // terminate_on_dtmf depends on bridge equalling "true". addXmlBody keeps the same rule at
        // run time by adding the DTMF grammar only when the transfer is bridged.
        settingArray[7].setDependencies(bridgeDependencies);

        return settingArray;
    }

    /**
     * @see com.lanrenor.server.voiceElement.VoiceElementBase#getAudioGroupDisplayOrder()
     */
    public String[] getAudioGroupDisplayOrder() {

        // These two names must match the keys put into the map by getAudioGroups ("Transfer Audio"
        // and "End").
        String[] displayOrder = new String[2];
        displayOrder[0] = "Transfer Audio";
        displayOrder[1] = "End";
        return displayOrder;
    }

    /**
     * @see com.lanrenor.server.voiceElement.LanrenorElement#getAudioGroups()
     */
    public HashMap getAudioGroups() throws ElementException {

        // The map is keyed by display group name. "Transfer Audio" holds four audio groups and
        // "End" holds one.
        HashMap groups = new HashMap(2);
        AudioGroup[] audioGroupArray = new AudioGroup[4];
        // The ids given here ("initial_audio_group", "busy_audio_group" and so on) are the keys
        // addXmlBody passes to config.getAudioGroup, so a rename has to be made in both places.
        audioGroupArray[0] = new AudioGroup("initial_audio_group", "Initial", "This audio group will be played on entry into the voice element.",
                false, true);
        audioGroupArray[1] = new AudioGroup("busy_audio_group", "Busy",
                "This audio group will be played when the transfer fails because the designated phone number is busy.", false, true);
        audioGroupArray[2] = new AudioGroup("noanswer_audio_group", "NoAnswer",
                "This audio group will be played when the transfer fails because the designated phone number did not answer "
                        + "within the time allotted by noanswer_timeout setting.", false, true);
        audioGroupArray[3] = new AudioGroup("phone_error_audio_group", "Phone Error",
                "This audio group will be played when the transfer fails because of a phone error.", false, true);

        AudioGroup[] endArray = new AudioGroup[1];
        endArray[0] = new AudioGroup("done_audio_group", "Done",
                "This audio group will be played after the transfer, " + "when the transfer completes successfully.", false, true);

        groups.put("Transfer Audio", audioGroupArray);
        groups.put("End", endArray);
        return groups;
    }

    /**
     * @see com.lanrenor.server.voiceElement.LanrenorElement#getExitStates()
     */
    public ExitState[] getExitStates() throws ElementException {

        // Besides the default done state, the three named states match the strings addXmlBody
        // returns on the second request: "busy", "noanswer" and "phone_error".
        ExitState[] exitStateArray = new ExitState[4];
        // Default, done is returned when the call was successful
        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState("busy", "busy", "This exit state will be returned when the transfer fails because "
                + "the designated phone is busy.");
        exitStateArray[2] = new ExitState("noanswer", "noanswer", "This exit state will be returned when the transfer fails "
                + "because the designated phone number did not answer within " + "the time alloted by the noanswer_timeout setting.");
        exitStateArray[3] = new ExitState("phone_error", "phone_error", "This exit state will be returned when the transfer "
                + "fails because of a phone error.");

        return exitStateArray;
    }

    /**
     * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementData()
     */
    public ElementData[] getElementData() throws ElementException {

        ElementData[] elementDataArray = new ElementData[1];
        // The "result" entry is written by addXmlBody with either the raw transfer outcome or the
        // name of the error event that was caught.
        elementDataArray[0] = new ElementData("result", "This element data contains the response of the transfer.");
        return elementDataArray;
    }

    /**
     * @see com.lanrenor.server.voiceElement.LanrenorElement#areLocalHotlinksSupported()
     */
    public boolean areLocalHotlinksSupported() {
        return false;
    }

    /**
     * @see com.lanrenor.server.voiceElement.LanrenorElement#addXmlBody
     */
    public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {

        // config supplies settings and audio groups evaluated against md, and pref is passed to
        // every VXML object factory below.
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();

        // value is the transfer outcome submitted under the field name, and errorEvent is the
        // error name submitted by the handlers from getTransferErrorEvent. When both are absent
        // the element is being entered for the first time and must generate its VXML.
        String value = (String) reqParameters.get(FIELD_NAME);
        String errorEvent = (String) reqParameters.get("error_var");
        if (value == null && errorEvent == null) {

            // If "transfer_destination" setting is not specified, we will default to check the backward-compatible setting
            String number = config.getSettingValue("transfer_destination", md);
            // Check for back-compatibility with the "phone" setting
            if (number == null) {
                // Older configurations that used a "phone" setting are still accepted when
                // transfer_destination is absent.
                number = config.getSettingValue("phone", md);
            }
            if (number == null) {
                // With neither setting present no transfer tag can be built, so generation stops
                // with a configuration error.
                throw new VoiceElementConfigException("A phone number must be given to transfer to for " + getElementName() + '.');
            }

            // Create Form tag
            VForm transferForm = VForm.getNew(pref, "start");
            // The form is given the fixed name only when the form reports a unique name format;
            // otherwise it keeps whatever name VForm.getNew gave it.
            if (transferForm.getUniqueFormNameFormat() != null) {
                transferForm.setName(FORM_NAME);
            }

            // Store the &lt;initial&gt; AudioGroup
            VoiceElementConfig.AudioGroup initialAudioGroup = config.getAudioGroup("initial_audio_group", 1);
            if (initialAudioGroup != null) {

                // When initial audio is configured it is played in the pre_transfer_block block,
                // and the jump to the transfer field runs afterwards.
                VAction jumpToTransfer = VAction.getNew(pref, VAction.GOTO_ITEM, FIELD_NAME);
                VoiceElementUtil.addBargeinableAudioGroup(md, pref, initialAudioGroup, transferForm,
                        VoiceElementUtil.getAudioGroupInteractionAssignment("initial_audio_group", pref), jumpToTransfer, "pre_transfer_block");
            } else {
                // Without initial audio, a bare block with the same name still jumps to the
                // transfer field, so the form's first item is always pre_transfer_block.
                VBlock block = VBlock.getNew(pref, "pre_transfer_block");
                block.add(VAction.getNew(pref, VAction.GOTO_ITEM, FIELD_NAME));
                transferForm.add(block);
            }

            // Create transfer tag
            String destType = config.getSettingValue("destination_type", md);
            VTransfer transfer = MiscVoiceElementUtil.createTransfer(md, FIELD_NAME, number, destType);

            // connect_timeout
            int connectTimeout = 60;
            String timeoutStr = config.getSettingValue("connect_timeout", md);
            if (timeoutStr != null) {

                // Checks for "ms" first because "ms" also contains "s". For example, "100ms" is
                // rejected here rather than being cut to "100m" and failing in parseInt.
                int tmpMSIndex = timeoutStr.indexOf("ms");
                int tmpSIndex = timeoutStr.indexOf("s");

                if (tmpMSIndex > -1) {
                    throw new VoiceElementConfigException("The Connect Timeout setting must be configured "
                            + "using the time unit identifier s, not ms.");
                }

                if (tmpSIndex > -1) {
                    // Keeps everything before the first 's'. For example, "50s" has 's' at index
                    // 2, giving "50" and then 50. A value like "1m" or "5 s" reaches parseInt
                    // unchanged or with a trailing space and throws NumberFormatException.
                    timeoutStr = timeoutStr.substring(0, tmpSIndex);
                }

                connectTimeout = Integer.parseInt(timeoutStr);

                // The timeout is set on the transfer tag only when the setting has a value.
                transfer.setConnectionTimeout(connectTimeout);
            }

            // max_transfer_time
            int xferTime = 0;
            String xferTimeStr = config.getSettingValue("max_transfer_time", md);
            if (xferTimeStr != null) {

                int xferTimeMSIndex = xferTimeStr.indexOf("ms");
                int xferTimeSIndex = xferTimeStr.indexOf("s");

                if (xferTimeMSIndex > -1) {
                    throw new VoiceElementConfigException("The Max Transfer Time setting must be configured "
                            + "using the time unit identifier s, not ms.");
                }

                if (xferTimeSIndex > -1) {
                    xferTimeStr = xferTimeStr.substring(0, xferTimeSIndex);
                }

                // Parsed the same way as connect_timeout, so "0s" becomes 0 and "100s" becomes 100
                // before being set as the transfer duration.
                xferTime = Integer.parseInt(xferTimeStr);

                transfer.setTransferDuration(xferTime);
            }

            // bridge
            transfer.setBridging(config.getBooleanSettingValue("bridge", true, md));

            // transfer_audio
            String xferAud = config.getSettingValue("transfer_audio", md);
            if (xferAud != null) {
                transfer.setTransferAudio(xferAud);
            }

            // aai
            String aai = config.getSettingValue("aai", md);
            if (aai != null) {
                transfer.setAAI(aai);
            }
            
            // terminate_on_dtmf
            String termOnDtmf = config.getSettingValue("terminate_on_dtmf", md);
            // The inline DTMF grammar is attached only to a bridged transfer with a configured
            // character. In VoiceXML a grammar match during a bridged transfer ends the transfer
            // from the caller's side.
            if (transfer.getBridging() && (termOnDtmf != null)) {
            	VGrammar grammar = VGrammar.getNew(pref);
            	grammar.setDtmfInline(new String[] { termOnDtmf });
            	transfer.setGrammar(grammar);
            }

            // phone error handling
            VAction phoneErrorVar = null;
            VoiceElementConfig.AudioGroup phoneErrorAudioGroup = config.getAudioGroup("phone_error_audio_group", 1);
            VAudio phoneErrorAudio = null;
            if (phoneErrorAudioGroup != null) {
                phoneErrorAudio = phoneErrorAudioGroup.constructAudio(md);
            }
            // The phone_error variable is declared inside the transfer tag only when phone error
            // audio was actually built. Each outcome action below tests phoneErrorVar to decide
            // whether to reset that flag to false.
            if (phoneErrorAudio != null) {
                phoneErrorVar = VAction.getNew(pref, VAction.VAR, "phone_error", "true", true);
                transfer.add(phoneErrorVar);
            }
            // Eleven connection, telephone and unsupported errors all get the same handler. Each
            // one plays the phone error audio if there is any, stores the event name in error_var
            // and submits it, so the next request takes the errorEvent path and exits with
            // phone_error.
            vxml.add(getTransferErrorEvent("error.connection.noauthorization", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.connection.baddestination", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.connection.noroute", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.connection.noresource", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.unsupported.transfer.blind", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.unsupported.transfer.bridge", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.unsupported.uri", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.telephone.noauthorization", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.telephone.baddestination", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.telephone.noroute", pref, phoneErrorAudio));
            vxml.add(getTransferErrorEvent("error.telephone.noresource", pref, phoneErrorAudio));

            // Standard submit. Submit to lanrenor_vxmlLog the result of the transfer.
            VAction submitAction = VAction.getNew(pref, getSubmitURL(), "lanrenor_vxmlLog " + FIELD_NAME);

            // The following triggers create submit actions that will have
            // additional parameters attached to them. This is done so we keep
            // track of why we are going to lanrenor_vxml next.

            // Done anywhere
            // Each of near_end_disconnect, far_end_disconnect, network_disconnect and maxtime_disconnect
            // need to trigger the done_audio_group and clear any phone_error flag.
            VIfGroup ifGroup = VIfGroup.getNew(pref);
            // The done action is assembled from up to two parts. For example, with a phone_error
            // variable and done audio, it assigns phone_error=false and then jumps to
            // blk_post_transfer. With neither, it is simply submitAction.
            VAction doneAction = null;
            VoiceElementConfig.AudioGroup doneAudioGroup = config.getAudioGroup("done_audio_group", 1);
            if (phoneErrorVar != null) {
                if (doneAction == null) {
                    doneAction = VAction.getNew(pref, VAction.ASSIGN, "phone_error", "false", true);
                } else {
                    doneAction.add(VAction.ASSIGN, "phone_error", "false", true);
                }
            }
            // The done audio block is created with submitAction as its follow-up, so after the
            // audio plays the page still submits the outcome.
            if (doneAudioGroup != null) {
                if (doneAction == null) {
                    doneAction = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_post_transfer");
                } else {
                    doneAction.add(VAction.GOTO_ITEM, "blk_post_transfer");
                }
                VoiceElementUtil.addBargeinableAudioGroup(md, pref, doneAudioGroup, transferForm,
                        VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref), submitAction, "blk_post_transfer");
            } else {
                // With no done audio the outcome is submitted straight away, either as the whole
                // action or appended after the phone_error reset.
                if (doneAction == null) {
                    doneAction = submitAction;
                } else {
                    doneAction.add(submitAction);
                }
            }

            // Busy:
            // Each of busy and network_busy need to trigger the busy_audio_group and clear any phone_error flag.
            VAction busyAction = null;
            // Busy handling is built the same way as done: an optional phone_error reset, then
            // either a jump to blk_busy, whose audio block submits afterwards, or a direct submit.
            VoiceElementConfig.AudioGroup busyAudioGroup = config.getAudioGroup("busy_audio_group", 1);
            if (phoneErrorVar != null) {
                if (busyAction == null) {
                    busyAction = VAction.getNew(pref, VAction.ASSIGN, "phone_error", "false", true);
                } else {
                    busyAction.add(VAction.ASSIGN, "phone_error", "false", true);
                }
            }
            if (busyAudioGroup != null) {
                if (busyAction == null) {
                    busyAction = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_busy");
                } else {
                    busyAction.add(VAction.GOTO_ITEM, "blk_busy");
                }
                VoiceElementUtil.addBargeinableAudioGroup(md, pref, busyAudioGroup, transferForm,
                        VoiceElementUtil.getAudioGroupInteractionAssignment("busy_audio_group", pref), submitAction, "blk_busy");
            } else {
                if (busyAction == null) {
                    busyAction = submitAction;
                } else {
                    busyAction.add(submitAction);
                }
            }

            // No Answer:
            // The noanswer trigger needs to trigger the noanswer_audio_group and clear any phone_error flag.
            VAction noanswerAction = null;
            // No-answer handling follows the same pattern, with blk_noanswer as the audio block.
            VoiceElementConfig.AudioGroup noanswerAudioGroup = config.getAudioGroup("noanswer_audio_group", 1);
            if (phoneErrorVar != null) {
                if (noanswerAction == null) {
                    noanswerAction = VAction.getNew(pref, VAction.ASSIGN, "phone_error", "false", true);
                } else {
                    noanswerAction.add(VAction.ASSIGN, "phone_error", "false", true);
                }
            }
            if (noanswerAudioGroup != null) {
                if (noanswerAction == null) {
                    noanswerAction = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_noanswer");
                } else {
                    noanswerAction.add(VAction.GOTO_ITEM, "blk_noanswer");
                }
                VoiceElementUtil.addBargeinableAudioGroup(md, pref, noanswerAudioGroup, transferForm,
                        VoiceElementUtil.getAudioGroupInteractionAssignment("noanswer_audio_group", pref), submitAction, "blk_noanswer");
            } else {
                if (noanswerAction == null) {
                    noanswerAction = submitAction;
                } else {
                    noanswerAction.add(submitAction);
                }
            }

            // The compared values are the same strings addXmlBody maps to exit states on the
            // return request. The four disconnect outcomes share doneAction, and busy and
            // network_busy share busyAction.
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "near_end_disconnect", true), null, doneAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "far_end_disconnect", true), null, doneAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "network_disconnect", true), null, doneAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "maxtime_disconnect", true), null, doneAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "busy", true), null, busyAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "network_busy", true), null, busyAction);
            ifGroup.add(new IfCondition(FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "noanswer", true), null, noanswerAction);

            // If the phone_error audio group exists, add the if condition for the field value of phone_error = true. If this
            // condition is triggered jump to the phone error block.
            if (phoneErrorAudio != null) {
                // A true phone_error value sends control to blk_phone_error, whose audio block is
                // followed by submitAction.
                VAction phoneErrorAction = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_phone_error");
                ifGroup.add(new IfCondition("phone_error", IfCondition.EXPRESSION, IfCondition.EQUALS, "true", true), null, phoneErrorAction);

                // Add the phone_error audio to the block
                if (phoneErrorAudioGroup != null) {
                    VoiceElementUtil.addBargeinableAudioGroup(md, pref, phoneErrorAudioGroup, transferForm,
                            VoiceElementUtil.getAudioGroupInteractionAssignment("phone_error_audio_group", pref), submitAction,
                            "blk_phone_error");
                }
            }
            // submitAction comes after the if group in the transfer tag, giving a submit for
            // outcomes that none of the conditions name.
            transfer.add(ifGroup);
            transfer.add(submitAction);

            // The error events were already added directly to vxml above, ahead of this form, not
            // to the form itself.
            transferForm.add(transfer);
            vxml.add(transferForm);

        } else {
            // Handle the return from the transfer
            int counter = 0;

            // When both parameters arrive, the transfer outcome wins and errorEvent is ignored.
            if (value != null) {

                // The raw outcome is stored at index 0 under "result" before being mapped.
                md.setElementData("result", value, counter, true);

                // Matching ignores case, so "FAR_END_DISCONNECT" also yields "done".
                if (("near_end_disconnect").equalsIgnoreCase(value) || ("far_end_disconnect").equalsIgnoreCase(value)
                        || ("network_disconnect").equalsIgnoreCase(value) || ("maxtime_disconnect").equalsIgnoreCase(value)) {

                    return "done";
                }
                if (("busy").equalsIgnoreCase(value) || ("network_busy").equalsIgnoreCase(value)) {

                    return "busy";
                }
                if (("noanswer").equalsIgnoreCase(value)) {

                    return "noanswer";
                }
                // "unknown", and any value not matched above, maps to phone_error.
                if (("unknown").equalsIgnoreCase(value)) {

                    return "phone_error";
                }

                return "phone_error";
            }
            // Here result holds the caught event name, for example "error.connection.noroute", as
            // set in error_var by getTransferErrorEvent.
            md.setElementData("result", errorEvent, counter, true);
            return "phone_error";
        }

        // Reached only after generating the VXML page; null means no exit state is chosen on this
        // request.
        return null;
    }

    /**
     * The catch all for handling phone errors when transfering.
     *
     * @param errorEvent a <code>String</code> containing the error code
     * @param pref a <code>VPreference</code> object
     * @param phoneErrorAudio a <code>VAudio</code> object containing the audio to play when this error occurs
     * @return a <code>VEvent</code> containing the event for a specfic error
     * @exception VException if a VXML exception occurs
     * @exception ElementException if an element exception occurs
     */
    private VEvent getTransferErrorEvent(String errorEvent, VPreference pref, VAudio phoneErrorAudio) throws VException, ElementException {
        // Builds a catch for one event name. On its first occurrence it plays phoneErrorAudio,
        // which may be null when no phone error audio exists. It then declares error_var with the
        // event name and submits error_var to the same submit URL, without reprompting.
        VEvent event = VEvent.getNew(pref, errorEvent);
        VAction errorEventAction = VAction.getNew(pref, VAction.VAR, "error_var", errorEvent, true);
        errorEventAction.add(getSubmitURL(), "lanrenor_vxmlLog error_var");
        event.addCount(1, phoneErrorAudio, errorEventAction);
        event.setReprompt(1, false);
        return event;
    }
}
