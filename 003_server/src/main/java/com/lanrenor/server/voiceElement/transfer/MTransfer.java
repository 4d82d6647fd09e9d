/*
 * Defines a call-transfer voice element. Its describing methods publish the element's settings,
 * audio groups, exit states and result element data. addXmlBody works in two passes over the
 * request parameters. When the request carries neither the transfer field value nor error_var, it
 * reads the settings and builds a VoiceXML form with an optional initial audio block, the transfer
 * item, catch handlers for connection and telephone errors, and a branch on the transfer outcome,
 * then returns null. The generated page submits back either the transfer result under FIELD_NAME
 * or a caught event name under error_var, and the next call turns that into the result element
 * data and an exit state name.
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
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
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

public class MTransfer extends VoiceElementBase implements LanrenorElement
{
	/**
	 * Applied to the form only when the preference supplies a unique form name format; otherwise
	 * the form keeps the name start given at creation.
	 */
	protected static final String FORM_NAME = "transferForm";
	/**
	 * Name of the transfer item in the generated form. The jump actions target it, the if
	 * conditions test its value, the submit namelist sends it, and addXmlBody reads the same key
	 * from reqParameters to detect the second pass.
	 */
	private static final String FIELD_NAME = "Mtransfer";

	public String getElementName()
	{
		return "Transfer";
	}
	
	public String getDescription()
	{
		return "This voice element performs a call transfer, sending the caller to a designated phone number (including extension if applicable). " +
			   "This does not signify the end of the call, however. The person who was called can hang up and the application can then continue.";
	}

	public String getDisplayFolderName()
	{
		return "Call Control";
	}

	/**
	 * Settings for this element.
	 */
	public Setting[] getSettings() throws ElementException
	{
		// The array positions here are the indexes used by the default-value calls below, so
		// inserting a setting shifts those indexes.
		Setting[] settingArray = new Setting[7];
		settingArray[0] = new Setting("transfer_destination", "Transfer Destination", "This setting specifies the phone number to which the voice element is to connect.", true, true, true, Setting.STRING);
		settingArray[1] = new Setting("destination_type", "Destination Type", "This setting specifies the type of transfer destination to which the voice element is to connect, either tel or sip.", true, true, true, new String[] { "tel", "sip" });
		settingArray[2] = new Setting("connect_timeout", "Connect Timeout", "The maximum time (in seconds) the voice element is allowed to wait for an answer. Possible values are positive integer values followed by s, for example, 50s. Default = 60s.", true, true, true, Setting.STRING);
		settingArray[3] = new Setting("max_transfer_time", "Max Transfer Time", "The maximum duration (in seconds) the transfer is allowed to last. Possible values are non-negative integer values followed by s, for example, 100s. Default = 0s (means no limit). This setting only applies when Bridge is set to true.", false, true, true, Setting.STRING);
		settingArray[4] = new Setting("bridge", "Bridge", "Determines whether the application remains connected to the caller after the transfer is initiated. Possible values are: true | false. Default = false. When set to false (i.e. a blind transfer), the application redirects the caller to the callee without remaining in the connection; the transfer outcome is completely unsupervised. When set to true (i.e. a bridge transfer), the application stays connected to the caller and adds the callee to the connection for the duration of the transferred call.", true, true, true, Setting.BOOLEAN);
		settingArray[5] = new Setting("transfer_audio", "Transfer Audio", "URI of audio file to be play while connecting the call.", false, true, true, Setting.STRING);
		settingArray[6] = new Setting("aai", "aai", "A string containing data sent to an application on the far-end.", false, true, true, Setting.STRING);
		
		// Defaults are strings, so bridge gets "false" from String.valueOf. transfer_destination,
		// transfer_audio and aai get no default, and addXmlBody checks each of those lookups for
		// null.
		settingArray[1].setDefaultValue("tel");
		settingArray[2].setDefaultValue("60s");
		settingArray[3].setDefaultValue("0s");
		settingArray[4].setDefaultValue(String.valueOf(false));
		return settingArray;
	}

	/**
	 * Audio display order for administrative UI.
	 */
	public String[] getAudioGroupDisplayOrder() 
	{
		// These labels must match the keys that getAudioGroups puts into its map, "Transfer Audio"
		// and "End".
		String[] displayOrder = new String[2];
		displayOrder[0] = "Transfer Audio";
		displayOrder[1] = "End";
		return displayOrder;
	}
	
	/**
	 * AudioGroups available to this element.
	 * 
	 *@return hashmap containing the group label as key and AudioGroup[] as the value.
	 */
	public HashMap getAudioGroups() throws ElementException 
	{
		
		HashMap<String, AudioGroup[]> groups = new HashMap<String, AudioGroup[]>(2);

		// The names given here, such as busy_audio_group, are the ones addXmlBody looks up with
		// config.getAudioGroup, so renaming one requires the same change there.
		AudioGroup[] audioGroupArray = new AudioGroup[4];
		audioGroupArray[0] = new AudioGroup("initial_audio_group", "Initial", "This audio group will be played on entry into the voice element.", false, true);
		audioGroupArray[1] = new AudioGroup("busy_audio_group", "Busy", "This audio group will be played when the transfer fails because the designated phone number is busy.", false, true);
		audioGroupArray[2] = new AudioGroup("noanswer_audio_group", "NoAnswer", "This audio group will be played when the transfer fails because the designated phone number did not answer within the time allotted by noanswer_timeout setting.", false, true);
		audioGroupArray[3] = new AudioGroup("phone_error_audio_group", "Phone Error", "This audio group will be played when the transfer fails because of a phone error.", false, true);
		AudioGroup[] endArray = new AudioGroup[1];
		endArray[0] = new AudioGroup("done_audio_group", "Done", "This audio group will be played after the transfer, when the transfer completes successfully.", false, true);

		groups.put("Transfer Audio", audioGroupArray);
		groups.put("End", endArray);
		return groups;
	}

	/**
	 * Exit states available to this element.
	 * 
	 * @return array of ExitState objects.
	 */
	public ExitState[] getExitStates() throws ElementException
	{
		// The names "busy", "noanswer" and "phone_error" are the strings addXmlBody returns on the
		// second pass, so these names and those return values must stay in step.
		ExitState[] exitStateArray = new ExitState[4];
		exitStateArray[0] = new ExitState(ExitState.DONE);
		exitStateArray[1] = new ExitState("busy", "busy", "This exit state will be returned when the transfer fails because the designated phone is busy.");
		exitStateArray[2] = new ExitState("noanswer", "noanswer", "This exit state will be returned when the transfer fails because the designated phone number did not answer within the time alloted by the noanswer_timeout setting.");
		exitStateArray[3] = new ExitState("phone_error", "phone_error", "This exit state will be returned when the transfer fails because of a phone error.");
		return exitStateArray;
	}

	/**
	 * Element data available to this element.
	 * 
	 * @return array of ElementData objects.
	 */
	public ElementData[] getElementData() throws ElementException
	{
		ElementData[] elementDataArray = new ElementData[1];
		// Filled in by addXmlBody on the second pass with either the raw transfer result or the
		// caught error event name.
		elementDataArray[0] = new ElementData("result", "This element data contains the response of the transfer.");
		return elementDataArray;
	}

	public boolean areLocalHotlinksSupported() 
	{
		// this element does not support local hotlinks
		return false;
	}

	/**
	 * Transfers caller to number.
	 * 
	 * @param vxml	This is the generated VoiceXML document.
	 *
	 * @return map to exitState, or null.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md ) throws VException, ElementException
	{
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();

		// These two parameters select the pass. When both are absent, the page has not been
		// generated yet; value comes from the transfer result submit and errorEvent from a caught
		// error handler. When both are present, value decides the exit state.
		String value = (String) reqParameters.get(FIELD_NAME);
		String errorEvent = (String) reqParameters.get("error_var");
		if(value == null && errorEvent == null)
		{	
			// When neither transfer_destination nor the phone setting yields a value, a
			// configuration exception stops generation before any VoiceXML is added to the
			// document.
			String phoneString = config.getSettingValue("transfer_destination", md);
			// try the original setting name
			if(phoneString == null)
			{
				phoneString = config.getSettingValue("phone", md);
			}
			// verify we got a phone number
			if(phoneString == null)
			{
				throw new VoiceElementConfigException("A phone number must be given to transfer to for " + getElementName() + '.');
			}
			
			VForm transferForm = VForm.getNew(pref, "start");
			if (transferForm.getUniqueFormNameFormat() != null)
				transferForm.setName(MTransfer.FORM_NAME);

			// Either branch yields a block named pre_transfer_block whose last action jumps to the
			// transfer item; with an initial audio group, that audio is played with barge-in
			// before the jump.
			VoiceElementConfig.AudioGroup audGroup = config.getAudioGroup("initial_audio_group", 1);
			
			if(audGroup != null)
			{
				// add transfer jump form
				VAction jumpToTransfer = VAction.getNew(pref, VAction.GOTO_ITEM, MTransfer.FIELD_NAME);
				VoiceElementUtil.addBargeinableAudioGroup(
					md, pref,
					audGroup, transferForm,
					VoiceElementUtil.getAudioGroupInteractionAssignment("initial_audio_group", pref),
					jumpToTransfer, "pre_transfer_block");
			}
			else
			{
				VBlock block = VBlock.getNew(pref, "pre_transfer_block");
				block.add( VAction.getNew(pref, VAction.GOTO_ITEM, MTransfer.FIELD_NAME));
				transferForm.add(block);
			}

			// destination_type defaults to tel in getSettings and is passed with the destination
			// to createTransfer, which builds the transfer item named FIELD_NAME.
			String type = config.getSettingValue("destination_type", md);
			// add transfer
			VTransfer transfer = MiscVoiceElementUtil.createTransfer(md, MTransfer.FIELD_NAME, phoneString, type);

			// waitTime starts at 60, but setConnectionTimeout is only called inside the branch
			// below, so an absent connect_timeout leaves the timeout as createTransfer built it.
			int waitTime = 60; 
			String noanswerTimeout = config.getSettingValue("connect_timeout", md);
			
			// only set the timeout when configured; a trailing "s" is stripped
			if(noanswerTimeout != null)
			{
				// The ms test runs before stripping at the first s, because "500ms" also contains
				// an s. For "50s", indexOf("s") is 2 and substring(0, 2) gives "50", so waitTime
				// is 50; a value without s, such as "45", is parsed as is.
				int tmpMSIndex = noanswerTimeout.indexOf("ms");
				int tmpSIndex = noanswerTimeout.indexOf("s");
				
				if (tmpMSIndex>-1)
				{
					throw new VoiceElementConfigException("The Connect Timeout setting must be configured using the time unit identifier s, not ms.");
				}
				
				if (tmpSIndex>-1)
				{
					noanswerTimeout = noanswerTimeout.substring(0, tmpSIndex);
				}
					
				// Integer.parseInt throws NumberFormatException for text that is not a plain
				// integer after stripping; for example, "50 s" becomes "50 ".
				waitTime = Integer.parseInt(noanswerTimeout);
				
				transfer.setConnectionTimeout(waitTime);
			} 

			// Parsed the same way as connect_timeout: "100s" becomes 100, any ms value is
			// rejected, and setTransferDuration is only called when the lookup returns a value;
			// getSettings gives this setting a default of 0s.
			int maxTransferTime = 0;
			String mxtTimeout = config.getSettingValue("max_transfer_time", md);
			
			// only set the duration when configured; a trailing "s" is stripped
			if(mxtTimeout != null)
			{
				int tmpMxtMSIndex = mxtTimeout.indexOf("ms");
				int tmpMxtSIndex = mxtTimeout.indexOf("s");
				
				if (tmpMxtMSIndex>-1 )
				{
					throw new VoiceElementConfigException("The Max Transfer Time setting must be configured using the time unit identifier s, not ms.");
				}
				
				if (tmpMxtSIndex>-1)
				{
					mxtTimeout = mxtTimeout.substring(0, tmpMxtSIndex);
				}
					
				maxTransferTime = Integer.parseInt(mxtTimeout);
				
				transfer.setTransferDuration(maxTransferTime);
			} 

			boolean bridging = config.getBooleanSettingValue("bridge", true, md);
			transfer.setBridging(bridging);

			// transfer_audio and aai have no defaults, so each is applied to the transfer only
			// when configured.
			String trnsfAudUri = config.getSettingValue("transfer_audio", md);
			if(trnsfAudUri != null)
			{
				transfer.setTransferAudio(trnsfAudUri);
			}

			String aaiStr = config.getSettingValue("aai", md);
			if(aaiStr != null)
			{
				transfer.setAAI(aaiStr);
			}

			// Set the phone_error field was assigned if this element has
			//a phone error event.
			VAction phoneErrorVar = null;
			// phone_error is declared as a VoiceXML variable set to true inside the transfer only
			// when the phone error group produces audio. Each outcome action below then assigns it
			// false, so it can stay true only when the transfer result matches none of the listed
			// values.
			VoiceElementConfig.AudioGroup phoneErrorAudioGroup = config.getAudioGroup("phone_error_audio_group", 1);
			VAudio phoneErrorAudio = null;
			if(phoneErrorAudioGroup != null)
			{
				phoneErrorAudio = phoneErrorAudioGroup.constructAudio(md);
			}
			if(phoneErrorAudio != null)
			{
				phoneErrorVar = VAction.getNew(pref,
									VAction.VAR, "phone_error", "true", true);
				transfer.add(phoneErrorVar);
			}
			
			// Eleven catch handlers share one shape from getTransferErrorEvent and are added to
			// the document rather than the form. Each one plays the phone error audio when present
			// and submits the event name as error_var, which sends the next request down the
			// phone_error branch.
			vxml.add(this.getTransferErrorEvent("error.connection.noauthorization", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.connection.baddestination", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.connection.noroute", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.connection.noresource", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.unsupported.transfer.blind", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.unsupported.transfer.bridge", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.unsupported.uri", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.telephone.noauthorization", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.telephone.baddestination", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.telephone.noroute", pref, phoneErrorAudio));
			vxml.add(this.getTransferErrorEvent("error.telephone.noresource", pref, phoneErrorAudio));

			// Submits lanrenor_vxmlLog and the transfer item value to the element's submit URL;
			// the same action object ends every outcome path, either directly or after an audio
			// block.
			VAction submitAction = VAction.getNew(pref, getSubmitURL(), "lanrenor_vxmlLog " + MTransfer.FIELD_NAME);
			VIfGroup ifgroup = VIfGroup.getNew(pref);
			// action handles the disconnect results, action2 the busy results and action3
			// noanswer. Each starts null and is built as an optional phone_error reset, followed
			// by either the submit or a jump to a block that plays that outcome's audio and then
			// submits.
			VAction action = null;
			
			// Get done audio group.
			VoiceElementConfig.AudioGroup doneAudioGroup = config.getAudioGroup("done_audio_group", 1);
			
			// Add code to set the phone_error event variable to false.
			if (phoneErrorVar != null)
			{
				if (action == null)
				{
					action = VAction.getNew(pref, 
										VAction.ASSIGN, "phone_error", "false", true);
				}
				else
				{
					action.add(VAction.ASSIGN, "phone_error", "false", true);
				}
			}
			
			// Without a done audio group, a null action becomes submitAction itself. Otherwise the
			// jump target is blk_post_transfer, the block name passed to addBargeinableAudioGroup
			// below with submitAction as the action after the audio.
			if (doneAudioGroup == null)
			{
				if (action == null)
				{
					action = submitAction;
				}
				else
				{
					action.add(submitAction);
				}
			}
			else
			{
				if (action == null)
				{
					action = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_post_transfer");
				}
				else
				{
					action.add(VAction.GOTO_ITEM, "blk_post_transfer");
				}	
				VoiceElementUtil.addBargeinableAudioGroup(
						md, pref, doneAudioGroup, transferForm,
						VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref),
						submitAction, "blk_post_transfer");
			}

			VAction action2 = null;
			
			// Get busy audio group.
			VoiceElementConfig.AudioGroup busyAudioGroup = config.getAudioGroup("busy_audio_group", 1);
			
			// Add code to set the phone_error event variable to false.
			if (phoneErrorVar != null)
			{
				if (action2 == null)
				{
					action2 = VAction.getNew(pref,
										VAction.ASSIGN, "phone_error", "false", true);
				}
				else
				{
					action2.add(VAction.ASSIGN, "phone_error", "false", true);
				}
			}
			
			// Follows the same pattern as the done path, with blk_busy as both the jump target and
			// the block name.
			if (busyAudioGroup == null)
			{
	
				if (action2 == null)
				{
					action2 = submitAction;
				}
				else
				{
					action2.add(submitAction);
				}
			}
			else
			{
				if (action2 == null)
				{
					action2 = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_busy");
				}
				else
				{
					action2.add(VAction.GOTO_ITEM, "blk_busy");
				}
				VoiceElementUtil.addBargeinableAudioGroup(
						md, pref, busyAudioGroup, transferForm,
						VoiceElementUtil.getAudioGroupInteractionAssignment("busy_audio_group", pref),
						submitAction, "blk_busy");
			}

			VAction action3 = null;

			// Get noanswer audio group.
			VoiceElementConfig.AudioGroup noanswerAudioGroup = config.getAudioGroup("noanswer_audio_group", 1);
			
			// Add code to set the phone_error event variable to false.
			if (phoneErrorVar != null)
			{
				if (action3 == null)
				{
					action3 = VAction.getNew(pref,
										VAction.ASSIGN, "phone_error", "false", true);
				}
				else
				{
					action3.add(VAction.ASSIGN, "phone_error", "false", true);
				}
			}
			
			// Follows the same pattern with blk_noanswer; the name in GOTO_ITEM and the name
			// passed to addBargeinableAudioGroup must match, or the jump has no target.
			if (noanswerAudioGroup == null)
			{
				if (action3 == null)
				{
					action3 = submitAction;
				}
				else
				{
					action3.add(submitAction);
				}
			}
			else
			{
				if (action3 == null)
				{
					action3 = VAction.getNew(pref, VAction.GOTO_ITEM, "blk_noanswer");
				}
				else
				{
					action3.add(VAction.GOTO_ITEM, "blk_noanswer");
				}	
				VoiceElementUtil.addBargeinableAudioGroup(
						md, pref, noanswerAudioGroup, transferForm,
						VoiceElementUtil.getAudioGroupInteractionAssignment("noanswer_audio_group", pref),
						submitAction, "blk_noanswer");
			}

		
			// The four disconnect results share action, so a transfer that ended after connecting
			// takes the done path; busy and network_busy share action2. For example, a result of
			// network_busy runs action2, which resets phone_error if it was declared and then
			// jumps to blk_busy or submits.
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "near_end_disconnect", true), null, action);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "far_end_disconnect", true), null, action);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "network_disconnect", true), null, action);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "maxtime_disconnect", true), null, action);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "busy", true), null, action2);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "network_busy", true), null, action2);
			ifgroup.add( new IfCondition(MTransfer.FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "noanswer", true), null, action3);
			// Check if this element has a phone error event.
			if (phoneErrorAudio != null)
			{
				// Add if condition and block here.
				VAction phoneErrorAction = VAction.getNew(pref,
								VAction.GOTO_ITEM, "blk_phone_error");
				// This condition is only added when phoneErrorAudio exists, which is the same case
				// in which phone_error was declared, so the expression only refers to a declared
				// variable.
				ifgroup.add(new IfCondition("phone_error", IfCondition.EXPRESSION, IfCondition.EQUALS, "true", true),
							null, phoneErrorAction);
				// Add audio to bargein.
				if (phoneErrorAudioGroup != null)
				{
					VoiceElementUtil.addBargeinableAudioGroup(md, pref, 
						phoneErrorAudioGroup, transferForm,
						VoiceElementUtil.getAudioGroupInteractionAssignment("phone_error_audio_group",
																			pref),
						submitAction, "blk_phone_error");
				}
			}
			
			// The submitAction after the if group sends on results that no condition handles, such
			// as unknown when no phone error audio exists; the second pass maps those to
			// phone_error.
			transfer.add( ifgroup );
			transfer.add( submitAction );
			
			transferForm.add( transfer );
			vxml.add( transferForm );

			// Null is returned on the generation pass; an exit state name is returned only after
			// the page submits back.
			return null;	
		}
		else
		{
			if(value != null)
			{
				// The submitted result is stored unchanged, before mapping, so the element data
				// keeps the exact string even when it maps to phone_error.
				md.setElementData("result", value, 0, true);
				// Matching ignores case: "FAR_END_DISCONNECT" returns done, and "Network_Busy"
				// returns busy.
				if("near_end_disconnect".equalsIgnoreCase(value) ||
					"far_end_disconnect".equalsIgnoreCase(value) ||
					"network_disconnect".equalsIgnoreCase(value) ||
					"maxtime_disconnect".equalsIgnoreCase(value))
				{
					return "done";
				}
				else if("busy".equalsIgnoreCase(value) ||
					"network_busy".equalsIgnoreCase(value))
				{
					return "busy";
				}
				else if("noanswer".equalsIgnoreCase(value))
				{
					return "noanswer";
				}
				else if("unknown".equalsIgnoreCase(value))
				{
					return "phone_error";
				}
			}
			else
			{
				// An error event name such as error.connection.noroute becomes the result, and the
				// method falls through to phone_error.
				md.setElementData("result", errorEvent, 0, true);
			}
				
			// Reached for unknown, for any result string not listed above, and for every caught
			// error event.
			return "phone_error";
		}
	}
	
	/**
	 * Builds a catch handler for one event name. On the first occurrence it plays phoneErrorAudio,
	 * which is passed through even when null, assigns the event name to error_var, and submits
	 * lanrenor_vxmlLog and error_var; addXmlBody later reads that value as errorEvent.
	 */
	private VEvent getTransferErrorEvent(String errorEvent, VPreference pref, 
							VAudio phoneErrorAudio)
		throws VException, ElementException
	{
		VEvent event = VEvent.getNew(pref, errorEvent);
		VAction errorEventAction = VAction.getNew(pref,
										VAction.VAR, "error_var", errorEvent, true);
		errorEventAction.add(getSubmitURL(), "lanrenor_vxmlLog error_var");
		event.addCount(1, phoneErrorAudio, errorEventAction);
		event.setReprompt(1, false);
		
		return event;
	}
}
