/*
 * Builds a VoiceXML record-then-confirm dialog and turns the request that comes back from it into
 * element data and an exit state. The setting, audio group, exit state and element data methods
 * describe what a designer can configure and what the element reports. addXmlBody runs on each
 * request: with neither a recording nor a hangup flag it clears element data and calls record,
 * which emits one form holding a record item and a yes/no confirmation field. When the recording
 * is submitted back it stores the metadata, saves the audio and returns "done". The maxNoMatch,
 * maxNoInput and maxDisconfirm parameters are checked first and map straight to exit states.
 */
package com.lanrenor.server.voiceElement.record;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.audio.VRecord;
import com.lanrenor.core.vfc.form.VBlock;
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
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.util.HelpPrompt;
import com.lanrenor.server.voiceElement.util.NoInputPrompt;
import com.lanrenor.server.voiceElement.util.NoMatchPrompt;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.ElementConfigException;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.lanrenor.server.xml.VoiceElementConfigException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Relies on members it does not declare (saveRecording, getSubmitVAction, getSubmitURL,
 * HUNG_UP_ELEMENT_DATA_NAME, PathValidator), which come from MRecord or its ancestors.
 */
public class MRecordWithConfirm extends MRecord {

	/**
	 * Raw name of the yes/no field. The replay event jumps to this raw name, while every other
	 * expression uses the complete item name derived from it in record.
	 */
	private final static String CONFIRM_FIELD_NAME = "yesNoField";
	
	// Confidence level attribute string
	private static final String CONFIDENCE = "confidence";

	// Default confidence
	private static final String DEFAULT_CONFIDENCE = "0.5";
	
	public MRecordWithConfirm() {
	}

	public String getElementName() {
		return "Record_With_Confirm";
	}

	public String getDescription() {
		return "This voice element makes a recording of the caller's voice when prompted and then " +
				"presents a confirmation menu asking the user whether they accept the message. It " +
				"then saves the audio file to the location specified in the configuration in the " +
				"specified format.";
	}

	public String getDisplayFolderName() {
		return "Record";
	}

	/**
	 * Returns 23 settings. Later statements address them by array index for defaults and
	 * dependencies, so inserting or reordering a setting means renumbering every indexed line
	 * below.
	 */
	public Setting[] getSettings() throws ElementException {
		// The size must equal the highest index used plus one. Otherwise a slot stays null or the
		// assignment throws ArrayIndexOutOfBoundsException.
		Setting[] settingArray = new Setting[23];
		
		settingArray[0] = new Setting("inputmode", "Input Mode",
				"The type of entry allowed for caller input during confirmation. Possible values are: voice, dtmf or both. Default = both.",
				true, true, false, new String[] { "voice", "dtmf", "both" });
		
		settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);

		settingArray[2] = new Setting(
				"record_max_noinput_count",
				"Record Max NoInput Count",
				"The maximum number of noinput events allowed during recording. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
				true, true, true, new Integer(0), null);

		settingArray[3] = new Setting(
				"confirm_max_noinput_count",
				"Confirm Max NoInput Count",
				"The maximum number of noinput events allowed during confirmation. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
				true, true, true, new Integer(0), null);

		settingArray[4] = new Setting(
				"confirm_max_nomatch_count",
				"Confirm Max NoMatch Count",
				"The maximum number of nomatch events allowed during confirmation. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.",
				true, true, true, new Integer(0), null);
		
		settingArray[5] = new Setting(
			"max_disconfirmed_count",
			"Max Disconfirmed Count",
			"The maximum number of times a captured voice input can be disconfirmed. Possible values: int >= 0. 0 = infinite disconfirmations. Default = " +
			"3.",
			true, true, true, new Integer(0), null);

		settingArray[6] = new Setting(
				"confirm_confidence_level",
				"Confirm Confidence Level",
				"The confidence level threshold to use during confirmation. Possible values: decimal (0.0 - 1.0). Default = 0.50.",
				true, true, true, new Float(0.0f), new Float(1.0f));
		
		settingArray[7] = new Setting(
				"start_with_beep",
				"Start With Beep",
				"This setting indicates whether or not the caller should hear a beep before recording. Default = true.",
				true, true, true, Setting.BOOLEAN);

		settingArray[8] = new Setting(
				"terminate_on_dtmf",
				"Terminate On DTMF",
				"This setting indicates whether or not the caller can end the recording by pressing a key. Default = true.",
				true, true, true, Setting.BOOLEAN);

		settingArray[9] = new Setting(
				"keep_recording_on_hangup", 
				"Keep Recording On Hangup",
				"Whether or not the recording is stored if the caller hangs up while making the recording or " +
				"during the confirmation menu. Default = false.",
				true, true, true, Setting.BOOLEAN);

		// record only accepts the s unit here. A value containing "ms" raises a
		// VoiceElementConfigException at call time.
		settingArray[10] = new Setting(
				"max_record_time",
				"Max Record Time",
				"The maximum time (in seconds) the recording is allowed to last. Possible values are positive " +
				"integer values followed by s, for example, 50s. Default = 180s.",
				true, true, true, Setting.STRING);

		// Unlike max_record_time, both units are accepted. record sends "ms" values to the
		// millisecond setter and everything else to the seconds setter.
		settingArray[11] = new Setting(
				"final_silence",
				"Final Silence",
				"The interval of silence (in seconds or milliseconds) that indicates the end of " +
				"speech. Possible values are positive integer values followed by either s or ms, " +
				"for example, 3s and 3000ms. Default = 4s.",
				true, true, true, Setting.STRING);

		settingArray[12] = new Setting(
				"replay",
				"Replay",
				"This setting indicates whether or not the caller can say 'replay' to hear the " +
				"recording again when asked to confirm that the recording was acceptable. " +
				"Default = false.",
				true, true, true, Setting.BOOLEAN);

		settingArray[13] = new Setting(
				"filename",
				"Filename",
				"This is the name of the file that will hold the recording. If blank, one will be chosen for you.",
				false, true, true, Setting.STRING);

		settingArray[14] = new Setting(
				"file_type",
				"File Type",
				"This is the audio type of the file that will hold the recording. Default = wav.",
				true, true, false,
				new String[] { "wav", "vox", "au", "other" });

		settingArray[15] = new Setting(
				"mime_type", 
				"MIME Type",
				"This is the MIME type of the file that will hold the recording.",
				true, true, true, Setting.STRING);

		settingArray[16] = new Setting(
				"extension", 
				"File Extension",
				"This specifies the file extension to use for the recorded file. A file extension " +
				"different from the file type can be used. For example, with a mime type of vox, " +
				"the file extension could be set to \"ulaw\".",
				false, true, true, Setting.STRING);

		settingArray[17] = new Setting(
				"path",
				"Path", 
				"This is the path to the file that will hold the recording. Either the path, " +
				"ftp host, or both must be specified.",
				false, true, true, Setting.STRING);

		settingArray[18] = new Setting(
				"ftp_host", 
				"FTP Host",
				"This is the domain name of the host to ftp the recording. Either the path, ftp " +
				"host, or both must be specified.",
				false, true, true, Setting.STRING);
				
		settingArray[19] = new Setting(
				"ftp_user", 
				"FTP User",
				"This is the user name to use when ftping the recording.",
				true, true, true, Setting.STRING);
		
		settingArray[20] = new Setting(
				"ftp_password", 
				"FTP Password",
				"This is the password to use when ftping the recording.",
				true, true, true, Setting.STRING);
				
		settingArray[21] = new Setting(
				"ftp_path", 
				"FTP Path",
				"This is the directory in which to ftp the recording.",
				false, true, true, Setting.STRING);
				
		settingArray[22] = new Setting(
				"ftp_in_background", 
				"FTP In Background",
				"True if the ftp is to be performed in the background. Default = true.",
				true, true, true, Setting.BOOLEAN);
				
		// Only these settings get defaults. filename, mime_type, extension, path and the ftp host,
		// user, password and path stay unset. record repeats several of these defaults as
		// hard-coded fallbacks (5s, 3, 180, 4), so a change here should be mirrored there.
		settingArray[0].setDefaultValue("both");
		settingArray[1].setDefaultValue("5s");
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[4].setDefaultValue("3");
		settingArray[5].setDefaultValue("3");
		settingArray[6].setDefaultValue("0.50");
		settingArray[7].setDefaultValue("true");
		settingArray[8].setDefaultValue("true");
		settingArray[9].setDefaultValue("false");
		settingArray[10].setDefaultValue("180s");
		settingArray[11].setDefaultValue("4s");
		settingArray[12].setDefaultValue("false");
		settingArray[14].setDefaultValue("wav");
		settingArray[22].setDefaultValue("true");

		// The path validator is given the name of ftp_host, the other half of the path-or-ftp-host
		// rule stated in both descriptions.
		settingArray[17].setCustomValidator(new PathValidator("ftp_host"));
		
		// "mime_type"
		Dependency d1 = new Dependency(
				settingArray[14].getRealName(), "other", Dependency.EQUAL);
		// mime_type is tied to file_type "other". In record, mime_type is read for any file type
		// other than wav, vox or au.
		Dependency[] depArray1 = { d1 };
		settingArray[15].setDependencies(depArray1);
		
		// "confirm_confidence_level"
		Dependency d2 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
		Dependency d3 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
		Dependency[] depArray2 = {d2, d3};
		// The confidence threshold is listed against inputmode "both" and "voice" but not "dtmf",
		// because only speech input carries a recognition confidence.
		settingArray[6].setDependencies(depArray2);
		
		// One dependency array on a non-empty ftp_host is shared by the four ftp settings that
		// follow.
		Dependency[] ftpDependencies = {
				new Dependency("ftp_host", "", Dependency.NOT_EQUAL)
		};
		settingArray[19].setDependencies(ftpDependencies);
		settingArray[20].setDependencies(ftpDependencies);
		settingArray[21].setDependencies(ftpDependencies);
		settingArray[22].setDependencies(ftpDependencies);

		return settingArray;
	}

	/**
	 * These strings must match the keys put into the map by getAudioGroups, or a group would have
	 * no display slot.
	 */
	public String[] getAudioGroupDisplayOrder() {
		String[] displayOrder = new String[2];
		
		displayOrder[0] = "Record Capture";
		displayOrder[1] = "Record Confirm";
		
		return displayOrder;
	}

	/**
	 * Only record_initial_audio_group is flagged required here. record additionally enforces at
	 * run time that at least one of the before-confirm and after-confirm groups yields audio.
	 */
	public HashMap<String, AudioGroup[]> getAudioGroups()
			throws ElementException {
		HashMap<String, AudioGroup[]> groups = new HashMap<String, AudioGroup[]>(2);
		
		AudioGroup[] recordCaptureArray = new AudioGroup[2];
		recordCaptureArray[0] = new AudioGroup(
				"record_initial_audio_group",
				"Record Initial",
				"This audio group will be played at the beginning of the voice element.",
				true, true); // required, can repeat
				
		recordCaptureArray[1] = new AudioGroup(
				"record_noinput_audio_group",
				"Record NoInput",
				"This audio group will be played when the caller does not answer when asked to begin recording.",
				false, false); // not required,cannot repeat
				
		AudioGroup[] recordConfirmArray = new AudioGroup[6];
		// Neither confirm-prompt group is required on its own. Leaving both empty passes
		// configuration but makes record throw an ElementException.
		recordConfirmArray[0] = new AudioGroup(
				"before_confirm_audio_group",
				"Before Confirm",
				"This audio group will be played right before the recording is replayed and the caller is asked to confirm that the recording is acceptable.",
				false, true); // not required, can repeat
				
				recordConfirmArray[1] = new AudioGroup(
				"after_confirm_audio_group",
				"After Confirm",
				"This audio group will be played right after the recording is replayed.  This audio group should ask the caller to confirm that the recording is acceptable.",
				false, true); // not required, can repeat
				
		recordConfirmArray[2] = new AudioGroup(
				"confirm_nomatch_audio_group",
				"Confirm NoMatch",
				"This audio group will be played when the caller enters invalid input when asked to confirm that the recording is acceptable.",
				false, false); // not required, cannot repeat
				
		recordConfirmArray[3] = new AudioGroup(
				"confirm_noinput_audio_group",
				"Confirm NoInput",
				"This audio group will be played when the caller does not answer when asked to confirm that the recording is acceptable.",
				false, false); // not required, cannot repeat

		recordConfirmArray[4] = new AudioGroup(
				"confirm_help_audio_group",
				"Confirm Help",
				"This audio group will be played when the caller says 'help' when asked to confirm that the recording is acceptable.",
				false, false); // not required, cannot repeat
		
		recordConfirmArray[5] = new AudioGroup(
				"max_disconfirmed_audio_group",
				"Max Disconfirmed",
				"This audio group will be played when the caller says no the maximum number of times when asked " +
				"whether or not the recording is acceptable.",
				false, true); // not required, can repeat
		

		groups.put("Record Capture", recordCaptureArray);
		groups.put("Record Confirm", recordConfirmArray);
		
		return groups;
	}

	/**
	 * addXmlBody returns exit states as literal strings ("max_nomatch", "max_noinput",
	 * "max_disconfirmed", "done"). The custom name "max_disconfirmed" declared here must match its
	 * return value exactly.
	 */
	public ExitState[] getExitStates() throws ElementException {
		ExitState[] exitStateArray = new ExitState[4];
		
		exitStateArray[0] = new ExitState(ExitState.DONE);
			
		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
			
		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
			
		exitStateArray[3] = new ExitState(
			"max_disconfirmed",
			"max_disconfirmed",
			"This exit state is returned when the caller says no the maximum number of times when asked " +
			"whether or not the recording is acceptable.");

		return exitStateArray;
	}

	/**
	 * addXmlBody also stores duration, size, termchar and maxtime as element data. Those names are
	 * not declared in this array.
	 */
	public ElementData[] getElementData() throws ElementException {
		ElementData[] elementDataArray = new ElementData[4];
		
		elementDataArray[0] = new ElementData(
				"filepath",
				"This public variable contains the full path of the file storing the caller's recording.");

		elementDataArray[1] = new ElementData(
				"filename",
				"This public variable contains the name of the file storing the caller's " +
				"recording.");

		elementDataArray[2] = new ElementData(
				"hungUpWhileRecording",
				"This variable is true if the caller hung up while making the recording, false if not."); 

		elementDataArray[3] = new ElementData(ElementData.CONFIRM_CONFIDENCE);
		
		return elementDataArray;
	}

	/*
	 * Extract the request parameters and set the elementData variables.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters,
			VoiceElementData md) throws VException, ElementException {
		// Returns null when a VXML page is produced for the caller to continue with: the first
		// visit, or a hangup before recording. Otherwise it returns an exit state name. Note that
		// a hangup after recording both adds a hangup form and returns "done".
		VoiceElementConfig config = md.getVoiceElementConfig();
		VProperty prop = vxml.getProperties();
		
		// The noinput timeout property is added on every request, before any exit check. It falls
		// back to "5s", the same default the setting advertises.
		String timeout = config.getSettingValue("noinput_timeout", md); 
		
		// set the noinputtimeout element (add the property tag to vxml)
		if (timeout == null) {
			// The timeout setting is not set
			prop.add(VProperty.NOINPUT_TIMEOUT, "5s");
		} else {
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}
		
		// Exit parameters win over everything else and are tested in this order. If both
		// maxNoMatch and maxNoInput arrived, "max_nomatch" is returned. maxDisconfirm is the
		// variable the max-disconfirm branch in record declares and submits.
		if (reqParameters.get("maxNoMatch") != null) {
			return "max_nomatch";
		} else if (reqParameters.get("maxNoInput") != null) {
			return "max_noinput";
		} else if (reqParameters.get("maxDisconfirm") != null) {
			return "max_disconfirmed";
		}
		
		// VRecord is the record item's name. It is submitted by the confirmation "yes" branch and
		// by the hangup handlers. hungUpWhileRecording only arrives from hangup handlers, which
		// exist only when keep_recording_on_hangup is true.
		String value = (String) reqParameters.get("VRecord");
		String hangupWhileRecording = (String) reqParameters.get("hungUpWhileRecording");
		
		if (value == null && hangupWhileRecording == null) {
			// Need to reset the element data.
			md.removeAllElementData();
			// The return value of record is ignored, since record always returns null. A returned
			// null keeps the caller in this element.
			record(vxml, md);
			return null;
		} else if (value != null) {
			String duration =  (String)reqParameters.get("duration");
			String size = (String)reqParameters.get("size");
			String termchar = (String)reqParameters.get("termchar");
			String maxtime = (String)reqParameters.get("maxtime");
	
			// Fields submitted as the literal text "undefined" are skipped. For example,
			// maxtime="undefined" with duration="12" stores only duration.
			if(duration != null && !"undefined".equals(duration)) {
				md.setElementData("duration",
						duration,
						1, true);
			}
	
			if(size != null && !"undefined".equals(size)) {
				md.setElementData("size", 
						size, 
						1, true);
			}
	
			if(termchar != null && !"undefined".equals(termchar)) {
				md.setElementData("termchar", 
						termchar, 
						0, true);
			}
	
			if(maxtime != null && !"undefined".equals(maxtime)) {
				md.setElementData("maxtime", 
						maxtime, 
						3, true);
			}
	
	
			// The recording is saved before the hangup check, so a recording submitted by a hangup
			// handler is kept as well.
			saveRecording(value, md);
			
			// Only the "yes" submit lists the confidence variable. Hangup submits leave
			// confirm_confidence unset.
			String confidenceLevel = (String)reqParameters.get(CONFIDENCE);
			if (confidenceLevel != null) {
				md.setElementData("confirm_confidence", confidenceLevel, 2, true);
			}
	
			// Here the caller hung up during recording or confirmation but the audio arrived. The
			// element still exits with "done", and the page returned carries a form that reports
			// the disconnect.
			if (hangupWhileRecording != null) {
				md.setElementData(HUNG_UP_ELEMENT_DATA_NAME,
						hangupWhileRecording);
	
				VPreference pref = md.getPreference();
	
				// Add a form that reports the hangup.
				VForm start = VForm.getNew(pref, "start");
				// The form is renamed only when the preference defines a unique form name format.
				if (start.getUniqueFormNameFormat() != null) {
					start.setName("hangupForm");
				}
	
				VBlock block = VBlock.getNew(pref);
	
				VAction lanrenorAction = VAction.getNew(pref,
						VAction.VAR, "lanrenor_action", "hangup", true);
				VAction lanrenorAction2 = VAction.getNew(pref,
						VAction.VAR, "lanrenor_type",
						"telephone.disconnect", true);
	
				// Nesting the second declaration under the first makes both variables exist before
				// the submit that lists them, space-separated.
				lanrenorAction.add(lanrenorAction2);
	
				VAction submitAction = getSubmitVAction("lanrenor_action lanrenor_type", pref);
	
				block.add(lanrenorAction);
				block.add(submitAction);
				start.add(block);
	
				vxml.add(start);
			} else {
				// The normal confirmed path records that no hangup happened.
				md.setElementData(HUNG_UP_ELEMENT_DATA_NAME, "false");
			}
		} else if (hangupWhileRecording != null) {
			// Hangup occurred before recording
			md.setElementData(HUNG_UP_ELEMENT_DATA_NAME,
					"before_recording");
	
			VPreference pref = md.getPreference();
	
			// Add a form that reports the hangup.
			VForm start = VForm.getNew(pref, "start");
			if (start.getUniqueFormNameFormat() != null) {
				start.setName("hangupForm");
			}
	
			VBlock block = VBlock.getNew(pref);
			VAction lanrenorAction = VAction.getNew(pref,
					VAction.VAR, "lanrenor_action", "hangup", true);
			VAction lanrenorAction2 = VAction.getNew(pref,
					VAction.VAR, "lanrenor_type",
					"telephone.disconnect", true);
			lanrenorAction.add(lanrenorAction2);
			VAction submitAction = getSubmitVAction("lanrenor_action lanrenor_type", pref);
			block.add(lanrenorAction);
			block.add(submitAction);
			start.add(block);
			vxml.add(start);
			md.invalidateSession(false);
			return null;
		}
		return "done";
	}
	
	/*
	 * Do recording and confirmation of recording.
	 */
	private String record(VMain vxml, VoiceElementData md)
			throws VException, ElementException {
		// Builds the record item, then the confirmation field that replays it. The record item
		// copies its shadow values into form variables and jumps to the field. The field submits
		// on "yes", counts and clears on "no", and exits once the disconfirm limit is reached.
		// record_initial_audio_group is a precondition, and ElementException is thrown without it.
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();
		VoiceElementConfig.AudioGroup recordAudioGroup = config.getAudioGroup(
				"record_initial_audio_group",
				1);
		if (recordAudioGroup == null) {
			throw new ElementException("The record_initial_audio_group"
					+ " is required for " + md.getCurrentElement() + '.');
		}
		
		// Only a case-insensitive "false" turns the beep off. "FALSE" disables it, while "no" or a
		// typo leaves it on.
		boolean startWithBeep = true;
		String tempStart = config.getSettingValue("start_with_beep", md);
		if (tempStart != null
				&& "false".equalsIgnoreCase(tempStart)) {
			startWithBeep = false;
		}

		
		boolean terminateOnDtmf = true;
		String tempTerminate = config.getSettingValue("terminate_on_dtmf",
				md);
		if (tempTerminate != null
				&& "false".equalsIgnoreCase(tempTerminate)) {
			terminateOnDtmf = false;
		}

		// We must convert to seconds.
		int recordTimeOut = 180;
		String maxTimeStr = config.getSettingValue(
				"max_record_time", md);
		// "ms" must be tested before "s" because "ms" also contains an s. For example, "50s" has
		// its s at index 2, is cut to "50" and parses to 50. "50" with no unit parses directly.
		// "50ms" is rejected, and non-numeric text throws NumberFormatException.
		if (maxTimeStr != null) {
			int maxTimeMSIndex = maxTimeStr.indexOf("ms");
			int maxTimeSIndex = maxTimeStr.indexOf("s");
			if (maxTimeMSIndex > -1) {
				// Throw a config exception.
				throw new VoiceElementConfigException("The Max Record Time setting must be configured using "
						+ "the time unit identifier s instead of ms.");
			} else if (maxTimeSIndex > -1) {
				maxTimeStr = maxTimeStr.substring(0, maxTimeSIndex);
			}
			recordTimeOut = Integer.parseInt(maxTimeStr);
		}

		// form for the vxml
		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null) {
			form.setName("recordForm");
		}
		// These form variables receive the record item's shadow values through the assign action
		// below, and they are listed in every submit that carries the recording.
		form.add("duration", "", true, true);
		form.add("size", "", true, true);
		form.add("termchar", "", true, true);
		form.add("maxtime", "", true, true);
		
		String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
		int maxDisconfirmCount = 3;
		if (maxDisconfirmStr != null)
			maxDisconfirmCount = Integer.parseInt(maxDisconfirmStr);
		// A count of 0 means unlimited disconfirmations, so no counter variables are declared. The
		// same test chooses between the clear-only and the counting "no" branch further down.
		if (maxDisconfirmCount > 0) {
			form.add("disconfirm_count", "0", false, true);
			form.add("max_disconfirm_count", Integer.toString(maxDisconfirmCount), false, true);
		}
		
		// Falls back to the "recognition" setting. If both are null, inputmode stays null and the
		// field is built for both DTMF and voice.
		String inputmode = config.getSettingValue("inputmode", md);
		if (inputmode == null) {
			inputmode = config.getSettingValue("recognition", md);
		}
		VoiceElementUtil.addConfidenceProperty(vxml, inputmode, config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIDENCE);
		
		// add the prompt to indicate entering record for the log
		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref,
				null, "record_initial_audio_group","VRecord"));

		// Create the vxml record
		VRecord record = null;
		// Any file type other than wav, vox or au, including "other" or unset, takes its MIME type
		// from the mime_type setting.
		String fileType = config.getSettingValue("file_type", md);
		if ("wav".equals(fileType)) {
			record = VRecord.getNew(pref, "VRecord",
					recordTimeOut, "audio/wav", startWithBeep, terminateOnDtmf);
		} else if ("vox".equals(fileType)) {
			record = VRecord.getNew(pref, "VRecord",
					recordTimeOut, "audio/vox", startWithBeep, terminateOnDtmf);
		} else if ("au".equals(fileType)) {
			record = VRecord.getNew(pref, "VRecord",
					recordTimeOut, "audio/au", startWithBeep, terminateOnDtmf);
		} else {
			String mimeType = config.getSettingValue("mime_type", md);
			record = VRecord.getNew(pref, "VRecord", recordTimeOut,
					mimeType, startWithBeep, terminateOnDtmf);
		}
		// The recording is not submitted when the record item finishes. It travels later in the
		// confirmation field's "yes" submit or in a hangup submit, both of which list VRecord.
		record.setOutsideSubmit(false);
		record.setSubmitThis(false);
		record.setPromptCount(1, recordAudioGroup.constructAudio(md));
		
		int terminationSilence = 4;  // This is a default
		String silenceStr = config.getSettingValue("final_silence", md);
		// For example, "3000ms" is cut at index 4 and sets 3000 milliseconds. "3s" sets 3 seconds,
		// and a bare "3" is also taken as seconds. When the setting is unset, 4 seconds is
		// applied.
		if (silenceStr != null) {
			int templateSilenceIndex = silenceStr.indexOf("ms");
			int terminationSIndex = silenceStr.indexOf("s");
			if (templateSilenceIndex > -1) {
				silenceStr = silenceStr.substring(0, templateSilenceIndex);
				terminationSilence = Integer.parseInt(silenceStr);
				record.setTerminationSilenceMS(terminationSilence);
			}
			else {
				if (terminationSIndex > -1)
					silenceStr = silenceStr.substring(0, terminationSIndex);
				terminationSilence = Integer.parseInt(silenceStr);
				record.setTerminationSilence(terminationSilence);
			}
		}
		else {
			record.setTerminationSilence(terminationSilence);
		}
		
		
		int defaultMaxNomatch = 3;
		int defaultMaxNoinput = 3;
		
		NoInputPrompt noinput = new NoInputPrompt(md, 
				"record_noinput_audio_group",
				"record_max_noinput_count",
				getSubmitURL(),
				defaultMaxNoinput);
		VEvent noInputEvent = noinput.getEvent();

		record.add(noInputEvent);
		
		// This assignment is added before the metadata copy and the final goto, so it runs on the
		// record item before control moves to the confirmation field.
		record.add(VoiceElementUtil.getAudioGroupInteractionAssignment(
				"confirm_audio_group", pref));

		// Copies VRecord's duration, size, termchar and maxtime shadow values into the form
		// variables. The same action object is reused in both sets of hangup handlers, so the
		// metadata is captured before those handlers submit.
		VAction action = VAction.getNew(pref, VAction.ASSIGN, "duration", "VRecord$.duration", false);
		action.add(VAction.ASSIGN, "size", "VRecord$.size", false);
		action.add(VAction.ASSIGN, "termchar", "VRecord$.termchar", false);
		action.add(VAction.ASSIGN, "maxtime", "VRecord$.maxtime", false);
		
		record.add(action);
		
		boolean keepRecordingOnHangup = 
			config.getBooleanSettingValue("keep_recording_on_hangup", false, md);
		
		// Both hangup event names are handled with the same items, and reprompting is turned off
		// for each.
		if (keepRecordingOnHangup) { 
			VEvent hangupSubmitEvent1 = 
				VEvent.getNew(pref, "connection.disconnect.hangup");
			VEvent hangupSubmitEvent2 = 
				VEvent.getNew(pref, "telephone.disconnect.hangup");
			
			hangupSubmitEvent1.addCount(1);
			hangupSubmitEvent2.addCount(1);
			
			// setup hangup events that submit if keep record on hangup is true
			VIfGroup checkValueIfGroup = VIfGroup.getNew(pref);
			
			VAction hangupOccurredBeforeRecord = VAction.getNew(pref, VAction.VAR, 
					"hungUpWhileRecording", "before_recording", true);
			VAction hangupSubmitWithoutRecordingAction = getSubmitVAction("hungUpWhileRecording", pref);
			hangupOccurredBeforeRecord.add(hangupSubmitWithoutRecordingAction);
			
			// When VRecord is still undefined, this branch declares
			// hungUpWhileRecording="before_recording" and submits only that variable. The submit
			// leaves the handler, so the recording-hangup items after it do not run. This is the
			// case addXmlBody treats as a hangup before recording.
			checkValueIfGroup.add(
					new IfCondition("VRecord", IfCondition.EXPRESSION, IfCondition.EQUALS, "undefined", false),
					null,
					hangupOccurredBeforeRecord);
			
			hangupSubmitEvent1.addItem(1, checkValueIfGroup);
			hangupSubmitEvent2.addItem(1, checkValueIfGroup);
			
			VAction hangupOcurred = VAction.getNew(pref, VAction.VAR, 
					"hungUpWhileRecording", "during_recording", true);
			VAction submitAction = getSubmitVAction("VRecord duration size termchar maxtime hungUpWhileRecording", pref);
			// Multipart encoding is needed because the submit carries the recorded audio.
			submitAction.setEncoding("multipart/form-data");

			hangupSubmitEvent1.addItem(1, action);
			hangupSubmitEvent2.addItem(1, action);
			hangupSubmitEvent1.addItem(1, hangupOcurred);
			hangupSubmitEvent2.addItem(1, hangupOcurred);
			hangupSubmitEvent1.addItem(1, submitAction);
			hangupSubmitEvent2.addItem(1, submitAction);
			hangupSubmitEvent1.setReprompt(1, false);
			hangupSubmitEvent2.setReprompt(1, false);
			
			record.add(hangupSubmitEvent1);
			record.add(hangupSubmitEvent2);
		}

		VoiceElementConfig.AudioGroup beforeConfirmAudioGroup = config.getAudioGroup(
				"before_confirm_audio_group",
				1);
		VoiceElementConfig.AudioGroup afterConfirmAudioGroup = config.getAudioGroup(
				"after_confirm_audio_group",
				1);
		VAudio beforeConfirmAudioGroupAudio = null;
		VAudio afterConfirmAudioGroupAudio = null;
		if (beforeConfirmAudioGroup != null) {
			beforeConfirmAudioGroupAudio = beforeConfirmAudioGroup.constructAudio(md);
		}
		if (afterConfirmAudioGroup != null) {
			afterConfirmAudioGroupAudio = afterConfirmAudioGroup.constructAudio(md);
		}
		
		// At least one confirm group must produce audio, since the confirm prompt is built from
		// them around the replayed recording.
		if (beforeConfirmAudioGroupAudio == null && afterConfirmAudioGroupAudio == null) {
			throw new ElementException("Atleast one of before_confirm_audio_group" + 
					" and after_confirm_audio_group is required for " + 
					md.getCurrentElement() + '.');
		}
		
		// confirmation menu
		VAudio confirmPrompt = VAudio.getNew(pref,
				beforeConfirmAudioGroupAudio);
		confirmPrompt.add("VRecord", VAudio.EXPRESSION);
		confirmPrompt.add(afterConfirmAudioGroupAudio);

		boolean replay = config.getBooleanSettingValue("replay", false, md);
		
		VBuiltInField field = null;
		VGrammar gram = VGrammar.getNew(pref, true);
		
		// If replay is true add replay link
		VEvent event = VEvent.getNew(pref, "replay_event");
		event.addCount(1);
		event.setReprompt(1, false);
		event.addItem(1, VAction.getNew(pref, VAction.GOTO_ITEM, CONFIRM_FIELD_NAME));
		// Mode matching ignores case. "voice" or "ASR" gives a voice-only field with the spoken
		// word "replay". "dtmf" gives a DTMF field with key 3. Any other value, including null or
		// "both", enables both modes and both replay grammars.
		if ("voice".equalsIgnoreCase(inputmode)
				|| "asr".equalsIgnoreCase(inputmode)) {
			field = VBuiltInField.getNew(pref,
					VBuiltInField.BOOLEAN,
					CONFIRM_FIELD_NAME, VBuiltInField.VOICE);
			if (replay) {
				gram.setSpeechInline(new String[] {"replay"});
				VLink link = VLink.getNew(pref,
						VLink.THROW_EVENT, "replay_event", gram);
				field.setLinks(link);	
				field.add(event);
			}
		} else if ("dtmf".equalsIgnoreCase(inputmode)) {
			field = VBuiltInField.getNew(pref,
					VBuiltInField.BOOLEAN,
					CONFIRM_FIELD_NAME, VBuiltInField.DTMF);
			if (replay) {
				gram.setDtmfInline(new String[] {"3"});
				VLink link = VLink.getNew(pref,
						VLink.THROW_EVENT, "replay_event", gram);
				field.setLinks(link);
				field.add(event);
			}
		} else {
			field = VBuiltInField.getNew(pref,
					VBuiltInField.BOOLEAN,
					CONFIRM_FIELD_NAME, VBuiltInField.DTMF_AND_VOICE);
			if (replay) {
				gram.setSpeechInline(new String[] {"replay"});
				gram.setDtmfInline(new String[] {"3"});
				VLink link = VLink.getNew(pref,
						VLink.THROW_EVENT, "replay_event", gram);
				field.setLinks(link);
				field.add(event);
			}
		}
		
		// The parent form name is set before the complete item name is read. That name is then
		// used in the prompt-independent expressions below: the confidence variable, the if
		// conditions, the log entry and the goto.
		field.setParentFormName(form.getCompleteFormName());
		String completeFieldName = field.getCompleteFormItemName();
		
		field.setPromptCount(1, confirmPrompt);
		
		
		NoMatchPrompt noMatchPrompt = new NoMatchPrompt(md, 
				"confirm_nomatch_audio_group",
				"confirm_max_nomatch_count",
				getSubmitURL(),
				defaultMaxNomatch);
		VEvent confirmNoMatchEvent = noMatchPrompt.getEvent();

		// Collects the counts that have their own confirm_nomatch audio group.
		List<?> confirmNoMatchList = config.getAudioGroupList("confirm_nomatch_audio_group");
		Object[] confirmNoMatchArray = confirmNoMatchList.toArray();
		int numNoMatches = confirmNoMatchArray.length;
		int[] nomatchCounts = new int[numNoMatches];
		for (int i = 0; i < numNoMatches; i++) {
			VoiceElementConfig.AudioGroup nomatchGroup = (VoiceElementConfig.AudioGroup)confirmNoMatchArray[i];
			nomatchCounts[i] = nomatchGroup.getAudioGroupCount();
		}
		
		// A negative setting or one that fails to parse leaves the default of 3.
		int maxConfirmNomatchCount = defaultMaxNomatch;
		try {
			int temp = config.getIntSettingValue("confirm_max_nomatch_count", md);
			if (temp >= 0) {
				maxConfirmNomatchCount = temp;
			}
		}
		catch (ElementConfigException e) {
			// Ignore since we set a value by default above.
		}
		
		int confirmNoMatchMaxCount = confirmNoMatchEvent.getMaxCount();
		// The confirm_audio_group assignment is added to each count present on the event, except
		// the maximum count and counts with their own nomatch audio. For example, if the event
		// holds counts 1, 2 and 3, a group exists for count 1, and the max is 3, only count 2 gets
		// the assignment.
		for (int j = 0; j <= confirmNoMatchMaxCount; j++) {
			if (confirmNoMatchEvent.containsCount(j)
					&& j != maxConfirmNomatchCount
					&& Arrays.binarySearch(nomatchCounts, j) < 0) {
				confirmNoMatchEvent.addItem(j, VoiceElementUtil.getAudioGroupInteractionAssignment("confirm_audio_group", pref));
			}
		}
		
		field.add(confirmNoMatchEvent);
		
		NoInputPrompt confirmNoInputPrompt = new NoInputPrompt(md,
				"confirm_noinput_audio_group", "confirm_max_noinput_count", getSubmitURL(),
				defaultMaxNoinput);
		VEvent confirmNoInputEvent = confirmNoInputPrompt.getEvent();
		
		List<?> confirmNoInputList = config.getAudioGroupList("confirm_noinput_audio_group");
		Object[] confirmNoInputArray = confirmNoInputList.toArray();
		int numNoInputs = confirmNoInputArray.length;
		int[] noinputCounts = new int[numNoInputs];
		for (int i = 0; i < numNoInputs; i++) {
			VoiceElementConfig.AudioGroup noinputGroup = (VoiceElementConfig.AudioGroup)confirmNoInputArray[i];
			noinputCounts[i] = noinputGroup.getAudioGroupCount();
		}
		
		// Same fallback rule as for nomatch: a negative or unreadable value keeps 3.
		int maxConfirmNoinputCount = defaultMaxNoinput;
		try {
			int temp = config.getIntSettingValue("confirm_max_noinput_count", md);
			if (temp >= 0) {
				maxConfirmNoinputCount = temp;
			}
		}
		catch (ElementConfigException e) {
			// Ignore since we set a value by default above.
		}
		
		int confirmNoInputMaxCount = confirmNoInputEvent.getMaxCount();
		// Mirrors the nomatch loop. Counts with their own noinput audio and the max count are
		// skipped.
		for (int j = 0; j <= confirmNoInputMaxCount; j++) {
			if (confirmNoInputEvent.containsCount(j)
					&& j != maxConfirmNoinputCount
					&& Arrays.binarySearch(noinputCounts, j) < 0) {
				confirmNoInputEvent.addItem(j,
						VoiceElementUtil.getAudioGroupInteractionAssignment("confirm_audio_group", pref));
			}
		}
		
		field.add(confirmNoInputEvent);

		List<?> list = config.getAudioGroupList("confirm_help_audio_group");
		// A help event is added only when at least one help audio group is configured, and it
		// reprompts afterwards.
		if (list.size() > 0) {
			HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");
			help.setReprompt(true);
			field.add(help.getEvent());
		}
		
		// confidence
		VAction confidAct = VAction.getNew(pref, VAction.VAR,
				CONFIDENCE, completeFieldName + "$.confidence", false);
		
		VIfGroup ifGroup = VIfGroup.getNew(pref);
		IfCondition cond = MiscVoiceElementUtil.getConfirmIfCondition(pref,
				completeFieldName, "true");
		
		// A "yes" submits the audio together with its confidence and the recording's form variables.
		// Multipart encoding is needed for the audio payload.
		VAction submitAction = getSubmitVAction(CONFIDENCE + " VRecord duration size termchar maxtime", pref);
		submitAction.setEncoding("multipart/form-data");
		ifGroup.add(cond, null, submitAction);
		
		// With no disconfirm limit (0, or any negative parsed value), a "no" only runs a clear
		// action and never leads to an exit state.
		if (maxDisconfirmCount <= 0) {
			IfCondition cond2 = MiscVoiceElementUtil.getConfirmIfCondition(pref,
					completeFieldName, "false");
			ifGroup.add(cond2, null, VAction.getNew(pref, VAction.CLEAR));
		} else {
			// create if to check for max disconfirmed
			VAction finalAction = VAction.getNew(pref, VAction.VAR, "maxDisconfirm", "yes", true);
			
			VoiceElementConfig.AudioGroup maxDisconfirmAudioGroup = config.getAudioGroup(
					"max_disconfirmed_audio_group",
					1);
			
			VAudio maxDisconfirmAud = null;
			
			if (maxDisconfirmAudioGroup != null) {
				maxDisconfirmAud = maxDisconfirmAudioGroup.constructAudio(md);
			}
			
			if (maxDisconfirmAud != null) {
				// prompt --- add the prompt to indicate the max number of disconfirms
				// is reached for the log
				VAction logAction = VoiceElementUtil.getAudioGroupInteractionAssignment
				("max_disconfirmed_audio_group", pref);
				finalAction.add(logAction);
			}

			finalAction = getSubmitVAction(finalAction, "maxDisconfirm");
			
			IfCondition cond3 = MiscVoiceElementUtil.getConfirmIfCondition(pref,
				completeFieldName, "false");
			// The current "no" is counted by adding 1 before comparing. For example, with a max of
			// 3, the first two "no" answers raise disconfirm_count to 1 and 2. The third gives
			// 2+1=3, plays the max-disconfirmed audio and submits.
			cond3.addANDCondition("disconfirm_count + 1", IfCondition.EXPRESSION, IfCondition.EQUALS, "max_disconfirm_count", false);
			
			// This branch is added ahead of the plain "no" branch. Both test a false answer, so
			// the limit check must come first or the counter would simply keep increasing.
			ifGroup.add(cond3, maxDisconfirmAud, finalAction);
			
			// The counter is incremented before the clear action runs.
			VAction disconfirmIncrement = VAction.getNew(pref, VAction.ASSIGN, "disconfirm_count", "disconfirm_count + 1", false);
			disconfirmIncrement.add(VAction.CLEAR);
			IfCondition cond4 = MiscVoiceElementUtil.getConfirmIfCondition(pref,
				completeFieldName, "false");
			ifGroup.add(cond4, null, disconfirmIncrement);
		}
		
		// Log the user's input.
		field.add(VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + 
				"$.utterance", completeFieldName + "$.inputmode", 
				completeFieldName, completeFieldName + "$.confidence", pref));
		
		field.add(confidAct);
		field.add(ifGroup);

		// A hangup during confirmation first copies the metadata, then sets
		// hungUpWhileRecording="during_confirmation" and submits the recording. addXmlBody then
		// saves the audio and adds the hangup form.
		if (keepRecordingOnHangup) {
			VAction hangupOcurred = VAction.getNew(pref, VAction.VAR, 
					"hungUpWhileRecording", "during_confirmation", true);
			VAction confirmationSubmitAction = getSubmitVAction("VRecord duration size termchar maxtime hungUpWhileRecording", pref);
			confirmationSubmitAction.setEncoding("multipart/form-data");
			
			VEvent hangupSubmitEvent1 = 
				VEvent.getNew(pref, "connection.disconnect.hangup");
			VEvent hangupSubmitEvent2 = 
				VEvent.getNew(pref, "telephone.disconnect.hangup");
			
			hangupSubmitEvent1.addCount(1, action);
			hangupSubmitEvent2.addCount(1, action);
			hangupSubmitEvent1.addItem(1, hangupOcurred);
			hangupSubmitEvent2.addItem(1, hangupOcurred);
			hangupSubmitEvent1.addItem(1, confirmationSubmitAction);
			hangupSubmitEvent2.addItem(1, confirmationSubmitAction);
			hangupSubmitEvent1.setReprompt(1, false);
			hangupSubmitEvent2.setReprompt(1, false);
			
			field.add(hangupSubmitEvent1);
			field.add(hangupSubmitEvent2);
		}
		
		// The goto is added last on the record item, so the logging assignment and the metadata
		// copy run before control reaches the field.
		record.add(VAction.getNew(pref, VAction.GOTO_ITEM, completeFieldName));
		// The record item must be added before the field, so it is the item visited first in the
		// form.
		form.add(record);
		form.add(field);
		vxml.add(form);

		// Always null. The page has been added to vxml, and addXmlBody does not use this value.
		return null;
	}
}
