/*
 * Builds a one-block VoiceXML form that plays the configured initial audio group and then submits
 * the interaction log back to the server, so the element finishes in one request. The descriptive
 * methods offer one audio category, "Audio Playback", holding the INITIAL group, and DONE as the
 * only exit state. They offer no settings, no element data, no display folder and no local
 * hotlinks. addXmlBody takes its config and preference from the VoiceElementData and fills a form
 * and block. It appends the form to the supplied VMain and returns "done".
 */
package com.lanrenor.server.voiceElement.audio;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The audio element handles audio playback.
 * 
 */
public class MAudio extends VoiceElementBase implements LanrenorElement {

	/*
	 * Name of the VoiceXML form
	 */
	protected static final String FORM_NAME = "audioForm";
	
	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementName()
	 */
	public String getElementName() {
		return "Audio";
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDescription()
	 */
	public String getDescription() {
		return "The Audio voice element plays any combination of audio files and/or phrases to be read by the Text-To-Speech (TTS) engine.";
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDisplayFolderName()
	 */
	public String getDisplayFolderName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getSettings()
	 */
	public Setting[] getSettings() throws ElementException {
		// Null stands for no configurable settings, as getElementData's null stands for no element
		// data.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getAudioGroupDisplayOrder()
	 */
	public String[] getAudioGroupDisplayOrder() {
		// The single entry is the same string used as the map key in getAudioGroups.
		String[] displayOrder = new String[1];
		displayOrder[0] = "Audio Playback";
		return displayOrder;
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getAudioGroups()
	 */
	public HashMap getAudioGroups() throws ElementException {
		// Capacity 1 because exactly one category, with a one-element group array, is stored.
		HashMap groups = new HashMap(1);
		AudioGroup[] audioGroupArray = new AudioGroup[1];
		audioGroupArray[0] = new AudioGroup(AudioGroup.INITIAL);
		groups.put("Audio Playback", audioGroupArray);
		return groups;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getExitStates()
	 */
	public ExitState[] getExitStates() throws ElementException {
		// DONE is the only exit state offered; addXmlBody likewise returns "done" on every call
		// that does not throw.
		ExitState[] exitStateArray = new ExitState[1];
		exitStateArray[0] = new ExitState(ExitState.DONE);
		return exitStateArray;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementData()
	 */
	public ElementData[] getElementData() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#areLocalHotlinksSupported()
	 */
	public boolean areLocalHotlinksSupported() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#addXmlBody(com.lanrenor.core.vfc.util.VMain, 
	 * 		java.util.Hashtable, com.lanrenor.server.session.VoiceElementData)
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md)
		throws VException, ElementException {

		VoiceElementConfig config = md.getVoiceElementConfig();

		VPreference pref = md.getPreference();

		String inputmode = config.getSettingValue("bargein_mode", md);

		if (inputmode == null) {
			inputmode = config.getSettingValue("inputmode", md);
		}

		if (inputmode == null) {
			inputmode = "both";
		}

		// The name is replaced with FORM_NAME only when the form reports a unique-name format;
		// otherwise the name chosen by getNew stays.
		VForm form = VForm.getNew(pref, "start");
	    if (form.getUniqueFormNameFormat() != null) {
	        form.setName(FORM_NAME);
	    }
		VBlock block = VBlock.getNew(pref);
		
		// *****************************************************************
		// Add the initial audio responses
		VoiceElementConfig.AudioGroup initialAG 
			= config.getAudioGroup("initial_audio_group", 1);
		// With no initial audio group there is nothing to play, so the element fails with
		// ElementException instead of emitting an empty form.
		if (initialAG == null) {
			throw new ElementException(
				"An initial_audio_group is required for " + md.getCurrentElement() + ".");
		}
		VAudio audio = initialAG.constructAudio(md);
		// The barge-in flag comes from the audio group's own configuration.
		audio.setBargein(initialAG.getBargein());
		// The audio is added to the block before the action, so playback happens before the
		// submit.
		block.add(audio);
		
		// The interaction assignment for initial_audio_group records the playback so the submit
		// that follows can log it.
		VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment(
			"initial_audio_group", pref);
		// The submit posts lanrenor_vxmlLog back to the server so the playback interaction is
		// logged.
		action.add(getSubmitURL(), "lanrenor_vxmlLog");
		
		// This puts the action inside the block.
		block.add(action);

		// This puts the form into the VXML object.
		form.add(block);
		// The form becomes part of the output only once added to vxml; returning "done" ends the
		// element in this same request, with no second round trip.
		vxml.add(form);
		return "done";
	}
}
