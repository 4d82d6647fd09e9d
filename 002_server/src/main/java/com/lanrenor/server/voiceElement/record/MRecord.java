package com.lanrenor.server.voiceElement.record;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VRecord;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.IfCondition;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VIfGroup;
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
import com.lanrenor.server.voiceElement.util.NoInputPrompt;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.lanrenor.server.xml.VoiceElementConfigException;
import com.cisco.ccbu.infra.security.SecureRandomGenerator;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class MRecord extends VoiceElementBase implements LanrenorElement
{

	protected static final String FORM_NAME = "recordForm";

	protected static final String HANGUP_FORM_NAME = "hangupForm";

	protected static final String RECORD_FIELD_NAME = "VRecord";
	
	protected static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
	
	protected static final boolean DEFAULT_FTP_IN_BACKGROUND = true;
	
	protected static final String HUNG_UP_WHILE_RECORDING_VAR_NAME = "hungUpWhileRecording";
	
	protected static final String HUNG_UP_ELEMENT_DATA_NAME = "hungUpWhileRecording";

	protected static final String FTP_HOST = "ftp_host";
	
	/**
	 *	FORWARD_SLASH - Separates the remote directory from the file name
	 */
	private static String FORWARD_SLASH = "/";
	
	
	public String getElementName()
	{
		return "Record";
	}


	public String getDescription()
	{
		return "This voice element makes a recording of the caller's voice when prompted. It then saves the audio"
				+ " file to the location specified in the configuration in the specified format.";
	}
	
	public String getDisplayFolderName()
    {
        return "Record";
    }
	

	public Setting[] getSettings() throws ElementException
	{
		Setting[] settingArray = new Setting[18];
		settingArray[0] = new Setting( Setting.NOINPUT_TIMEOUT );
		settingArray[1] = new Setting( Setting.MAX_NOINPUT_COUNT );
		settingArray[2] = new Setting( "start_with_beep", "Start With Beep",
				"This setting indicates whether or not the caller should hear a beep before recording. Default = true.", 
				true,
				true,
				true,
				Setting.BOOLEAN );
		settingArray[3] = new Setting( "terminate_on_dtmf", "Terminate On DTMF",
				"This setting indicates whether or not the caller can end the recording by pressing a key. Default = true.", 
				true,
				true,
				true,
				Setting.BOOLEAN );
		settingArray[4] = new Setting( "keep_recording_on_hangup", "Keep Recording On Hangup",
				"This setting indicates whether the recording should be saved even if the caller hung up while making"
				+ " the recording. By default, this is set to false.", 
				true,
				true,
				true,
				Setting.BOOLEAN );
		settingArray[5] = new Setting( "max_record_time", "Max Record Time",
				"The maximum time (in seconds) the recording is allowed to last. Possible values are positive integer values "
						+ "followed by s, for example, 50s. Default = 180s.",
				true,
				true,
				true,
				Setting.STRING );
		settingArray[6] = new Setting( "final_silence", "Final Silence",
				"The interval of silence (in seconds or milliseconds) that indicates the end of speech. Possible values are positive integer values "
						+ "followed by either s or ms, for example, 3s and 3000ms. Default = 4s.",
				true,
				true,
				true,
				Setting.STRING );
		settingArray[7] = new Setting( "filename", "Filename",
				"This is the name of the file that will hold the recording. If blank, one will be chosen for you.",
				false,
				true,
				true,
				Setting.STRING );
		settingArray[8] = new Setting( "file_type", "File Type",
				"This is the audio type of the file that will hold the recording. Default = wav",
				true,
				true,
				false,
				new String[] { "wav", "vox", "au", "other" } );
		settingArray[9] = new Setting( "mime_type", "MIME Type",
				"This is the MIME type of the file that will hold the recording.", 
		        true,
		        true,
		        true,
		        Setting.STRING );
		settingArray[10] = new Setting( "extension", "File Extension",
				"This specifies the file extension to use for the recorded file. A file extension different"
						+ " from the file type can be used. For example, with a mime type of vox, the file extension could be set to \"ulaw\".",
				false,
				true,
				true,
				Setting.STRING );
		settingArray[11] = new Setting( "path", "Path",
				"This is the path to the file that will hold the recording. Either the path, ftp host, or both must be specified.",
				false,
				true,
				true,
				Setting.STRING );
		settingArray[12] = new Setting( "ftp_host", "FTP Host",
				"This is the domain name of the host to ftp the recording. Either the path, ftp host, or both must be specified.",
				false,
				true,
				true,
				Setting.STRING );
		
		// Setting for choosing a secure (sftp) or non-secure (ftp) connection
        settingArray[13] = new Setting("isSecure", "Secure", "This settings specifies whether to establish secure or non-secure " +
    	"connection with the server." , false,
    	true, true, Setting.BOOLEAN);
    	
		settingArray[14] = new Setting( "ftp_user", "FTP User", "This is the user name to use when ftping the recording.",
				true,
				true,
				true,
				Setting.STRING );
		settingArray[15] = new Setting( "ftp_password", "FTP Password",
				"This is the password to use when ftping the recording.",
				true,
				true,
				true,
				Setting.STRING );
		settingArray[16] = new Setting( "ftp_path", "FTP Path",
				"This is the directory in which to ftp the recording.",
				false,
				true,
				true,
				Setting.STRING );
		settingArray[17] = new Setting( "ftp_in_background", "FTP In Background",
				"True if the ftp is to be performed in the background. Default = true.",
				true,
				true,
				true,
				Setting.BOOLEAN );
		
		// Set default values:

		settingArray[0].setDefaultValue( DEFAULT_NOINPUT_TIMEOUT );
		settingArray[1].setDefaultValue( "3" );
		settingArray[2].setDefaultValue( "true" );
		settingArray[3].setDefaultValue( "true" );
		settingArray[4].setDefaultValue( "false" );
		settingArray[5].setDefaultValue( "180s" );
		settingArray[6].setDefaultValue( "4s" );
		settingArray[8].setDefaultValue( "wav" );
		
		// The connection is non-secure by default
		settingArray[13].setDefaultValue( "false" );
		
		settingArray[17].setDefaultValue( "true" );

		// Add a custom validator to the path setting. This will make sure that the path is
		// valid if the ftp_host is not defined.
		settingArray[11].setCustomValidator( new PathValidator( FTP_HOST ) );

		// Set the dependencies:
		Dependency d1 = new Dependency( settingArray[8].getRealName(), "other", Dependency.EQUAL );
		Dependency[] depArray1 = { d1 };
		settingArray[9].setDependencies( depArray1 );

		// The ftp related settings depend on the ftp_host setting
		Dependency[] ftpDependencies = {new Dependency(FTP_HOST, "", Dependency.NOT_EQUAL)};
		
		settingArray[13].setDependencies(ftpDependencies);
		
		settingArray[14].setDependencies(ftpDependencies);
		
		settingArray[15].setDependencies(ftpDependencies);
		
		settingArray[16].setDependencies(ftpDependencies);
		
		settingArray[17].setDependencies(ftpDependencies);

		return settingArray;
	}


	public String[] getAudioGroupDisplayOrder()
	{
		String[] displayOrder = new String[1];
		displayOrder[0] = "Record Capture";

		return displayOrder;
	}


	public HashMap<String, AudioGroup[]> getAudioGroups() throws ElementException
	{
		HashMap<String, AudioGroup[]> groups = new HashMap<String, AudioGroup[]>( 1 );

		AudioGroup[] audioGroupArray = new AudioGroup[2];
		audioGroupArray[0] = new AudioGroup( AudioGroup.INITIAL );
		audioGroupArray[1] = new AudioGroup( AudioGroup.NOINPUT );

		groups.put( "Record Capture", audioGroupArray );
		
		return groups;
	}


	public ExitState[] getExitStates() throws ElementException
	{
		ExitState[] exitStateArray = new ExitState[2];
		exitStateArray[0] = new ExitState( ExitState.DONE );
		exitStateArray[1] = new ExitState( ExitState.MAX_NOINPUT );

		return exitStateArray;
	}


	public ElementData[] getElementData() throws ElementException
	{
		ElementData[] elementDataArray = new ElementData[3];
		
		elementDataArray[0] = new ElementData("filepath", "This variable contains the full path of the file " +
		"storing the caller's recording. Does not exist if the file was saved only via ftp.");
		
		elementDataArray[1] = new ElementData("filename", "This variable contains the name of the file " +
		"storing the caller's recording.");
		
		elementDataArray[2] = new ElementData( "hungUpWhileRecording", "This variable is true if the caller "
				+ "hung up while making the recording, false if not.");

		return elementDataArray;
	}


	public boolean areLocalHotlinksSupported()
	{
		// Switch this to true if local hotlinks should work on all states of the voice element.
		return false;
	}
	
	/**
	 * The body of the form will be encoded in this encoding schema.
	 */
	public String getRequestEncoding()
	{
		return "ISO-8859-1";
	}


	public String addXmlBody( VMain vxml,
			Hashtable reqParameters, 
			VoiceElementData md )
		throws VException, ElementException
	{
		// Get the config
		VoiceElementConfig config = md.getVoiceElementConfig();
		
		//Set the document level no input timeout, 5 seconds by default
		VProperty prop = vxml.getProperties();
		String timeout = config.getSettingValue("noinput_timeout", md);
		if (timeout == null)
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else
		{
			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}
                // if max no input is specified in the request, return "max_noinput"
		if( ( reqParameters.get( "maxNoInput" ) ) != null )
		{
			return "max_noinput";
		}
		else
		{
			String value = (String) reqParameters.get( RECORD_FIELD_NAME );
			String hangupWhileRecording = 
				(String) reqParameters.get( HUNG_UP_WHILE_RECORDING_VAR_NAME );
			// If there was no recording and we have not hung up during the recording process 
			// (value = null and hangupWhileRecording = null) tell it to record and return null;
			if( value == null && hangupWhileRecording == null )
			{
				// Always clean up prior element data when re-entering an element
				md.removeAllElementData();
				record( vxml, md );

				return null;
			}
			// If we recorded (value != null)
			else if( value != null )
			{
				// grab all the variables and put them in element data
				// Note: some browsers will not return these variables if they didn't get a value so we
				//       have to test for null
				String duration = (String) reqParameters.get( "duration" );
				String size = (String) reqParameters.get( "size" );
				String termchar = (String) reqParameters.get( "termchar" );
				String maxtime = (String) reqParameters.get( "maxtime" );
				if( duration != null && !"undefined".equals(duration))
				{
					md.setElementData( "duration", duration, 1, true );
				}
				if( size != null && !"undefined".equals(size))
				{
					md.setElementData( "size", size, 1, true );
				}
				if( termchar != null && ! "undefined".equals(termchar))
				{
					md.setElementData( "termchar", termchar, 0, true );
				}
				if( maxtime != null && ! "undefined".equals(maxtime))
				{
					md.setElementData( "maxtime", maxtime, 3, true );
				}
				
				saveRecording(value, md);
				
				//The recording has been saved to the backend.  This means that the caller is back in an audio state.
				//If the caller hung up while the recording was happening the voice browser will send a hangup event that should be handled
				//if the keep recording on hangup option is true.
				if( hangupWhileRecording != null )
				{
					//The element was recording and the caller hung up while the recording occurred.
					md.setElementData( HUNG_UP_ELEMENT_DATA_NAME, "during_recording" );
					// Set xml to have caller hangup for the duration of the call
					
					VPreference pref = md.getPreference();
					VForm start = VForm.getNew( pref, "start" );
					// Only set the form name if it is a per-session unique id
					if ( start.getUniqueFormNameFormat( ) != null ) 
					{
						start.setName(HANGUP_FORM_NAME);
					}
					VBlock block = VBlock.getNew( pref );
					VAction lanrenorAction = VAction.getNew( pref, VAction.VAR, 
							"lanrenor_action", "hangup", true );
					VAction lanrenorAction2 = VAction.getNew( pref, VAction.VAR, 
							"lanrenor_type", 
							"telephone.disconnect", true );
					lanrenorAction.add(lanrenorAction2);
					// use the first two vars from the original submit
					VAction submitAction = getSubmitVAction( "lanrenor_action lanrenor_type", pref );
					block.add( lanrenorAction );
					block.add( submitAction );
					start.add( block );
					vxml.add( start );
				}
				//The caller either hung up during the recording or not.  Mark the element data accordingly.
				else
				{
					md.setElementData( HUNG_UP_ELEMENT_DATA_NAME, "false" );
				}
			}
			// if we did not record and we have hung up during the recording process we need to just make an
			// empty form that will tell the browser to hang up on this call forever.
			// Do not record anything since the caller is not there.
			else if( hangupWhileRecording != null )
			{
				//The element did not record and the caller hung up before any recording occurred.
				md.setElementData( HUNG_UP_ELEMENT_DATA_NAME, "before_recording" );
				// Set xml to have caller hangup for the duration of the call
				
				VPreference pref = md.getPreference();
				VForm start = VForm.getNew( pref, "start" );
				// Only set the form name if it is a per-session unique id
				if ( start.getUniqueFormNameFormat( ) != null ) 
				{
					start.setName(HANGUP_FORM_NAME);
				}
				VBlock block = VBlock.getNew( pref );
				VAction lanrenorAction = VAction.getNew( pref, VAction.VAR, 
						"lanrenor_action", "hangup", true );
				VAction lanrenorAction2 = VAction.getNew( pref, VAction.VAR, 
						"lanrenor_type", 
						"telephone.disconnect", true );
				lanrenorAction.add(lanrenorAction2);
				// use the first two vars from the original submit
				VAction submitAction = getSubmitVAction( "lanrenor_action lanrenor_type", pref );
				block.add( lanrenorAction );
				block.add( submitAction );
				start.add( block );
				vxml.add( start );
				md.invalidateSession( false );
				return null;
			}
		}
		return "done";
	}
	
	/**
	 * @return a unique file name without an extension
	 */
	private String getUniqueName() 
	{
		int i = 10, n = 1000;
		SecureRandom random = SecureRandomGenerator.getSecureRandom();
		int pickedNumber = random.nextInt(n-i) + i;

		return "audio" + 
			(new Date()).getTime() + pickedNumber; 
	}
	
	
	protected void saveRecording(String value, VoiceElementData md)
	    throws ElementException
	{	
		VoiceElementConfig config = md.getVoiceElementConfig();
		
		String fileName = config.getSettingValue("filename", md);
		
		/**
		 * If fileName is not configured on a Call Flow then it is created from
		 * the date in milliseconds followed by a random number
		 */
		if (fileName == null || "".equals(fileName.trim()))
		{
			/* call method to get unique file name */
			fileName = getUniqueName();
		}
		   
		String extension = config.getSettingValue("extension", md);
		String fileType = config.getSettingValue("file_type", md);
		if (extension == null || "".equals(extension.trim()))
		{
			// for wav, au, vox we know the appropriate extension.
			String endsWith = null;
			
			int index = fileName.lastIndexOf(".");
			if (index >= 0)
			{
				endsWith = fileName.substring(index);
			}
			
			/** 
			 * The extension is only appended if the file name does not already end with it
			 */	
			if ("wav".equals(fileType) && !".wav".equalsIgnoreCase(endsWith))
			{
				fileName = fileName + ".wav";
			} 
			else if ("vox".equals(fileType) && !".vox".equalsIgnoreCase(endsWith))
			{
				fileName = fileName + ".vox";
			}
			else if ("au".equals(fileType) && !".au".equalsIgnoreCase(endsWith))
			{
				fileName = fileName + ".au";
			}
		} 
		else 
		{
			if ( extension.startsWith( "." ) )
			{
				extension = extension.substring( 1 );
			}
			fileName = fileName + '.' + extension;
		}
		
		md.setElementData("filename", fileName, 0, true);

		/*
		 * if path is not blank, and is valid, save the file to that path.
		 */
		String path = config.getSettingValue("path", md);
		if (path != null)
		{
			String completeFileName = saveToFile(path, fileName, value, md);
			
			md.setElementData( "filepath", completeFileName, 0, true );
		}
		
		String host = config.getSettingValue("ftp_host", md);
		if (host == null)
		{
			if (path == null)
			{
				throw new ElementException( "The " + md.getCurrentElement() + 
						" voice element configuration must have at least the \"path\" or " +  
						" the \"ftp_host\" settings set.");
			}
			else
			{
				return;
			}
		}
		
		String user = config.getSettingValue("ftp_user", md);
		if (user == null)
		{
			throw new ElementException( "An FTP user must be specified in the \"ftp_user\" " +
					"setting in order to FTP the recording for " +  
					md.getCurrentElement() + '.');
		}
		
		String password = config.getSettingValue("ftp_password", md);
		if (password == null)
		{
			throw new ElementException( "An FTP user password must be specified in the " +
					"\"ftp_password\" setting in order to FTP the recording for " + 
					md.getCurrentElement() + '.');
		}

		String directory = config.getSettingValue("ftp_path", md);

		// Check whether the recording is transferred to the server securely or not
		boolean isSecureConnection = false;
		if (config.getSettingValue("isSecure", md) != null)
		{
			isSecureConnection = (Boolean.valueOf(config.getSettingValue("isSecure", md))).booleanValue();
		}
		
		boolean doInBG = config.getBooleanSettingValue("ftp_in_background", DEFAULT_FTP_IN_BACKGROUND, md);
		if (isSecureConnection)
		{
			SFTPClient sftpClient = null;
			try
			{
				String remoteFile = directory != null ? directory + FORWARD_SLASH + fileName : fileName;
				sftpClient = new SFTPClient(host, 22, user, password, remoteFile, value);
				sftpClient.createSession(5000);
			}
			catch (SFTPClientException e1)
			{
				throw new ElementException(e1.getMessage()); 
			}
			
			//Let session and channel creation happen in foreground.
			//The request for sftp transfer is placed in background if ftp_in_background is true
			
			Thread thread = new Thread(sftpClient);
			if(doInBG)
			{
				thread.start();
			}
			else
			{
				try
				{
					sftpClient.sftpTransfer();
				}
				catch (SFTPClientException e)
				{
					throw new ElementException(e.getMessage());
				}
			}
			
		}
		else
		{
			try
			{
				// Send the file to the remote server using FTP
				FTPBackgrounder.startFTP(host, user, password, directory, fileName, value, doInBG);
			}
			catch (Exception e)
			{
				throw new ElementException(e.getMessage());
			}

		}
	}


	/**
	 * Saves the recording in the given directory.
	 *
	 * @return the full path of the saved file
	 * @throws ElementException if the path is not a directory
	 */
	protected String saveToFile( String path, String filename, String value, VoiceElementData md )
	    throws ElementException
	{

		File thePath = new File( path );
		if ( !thePath.isDirectory( ) )
		{
			throw new ElementException( "The path given for recording, " + path + ", is not a directory." );
		}
		
		VPreference pref = md.getPreference();
		
		return MiscVoiceElementUtil.getRecordingFile( pref.getBrowserType(), 
				thePath, filename, value, md.getCurrentElement() );
	}


	private void record( VMain vxml, VoiceElementData md )
			throws VException, ElementException
	{
		// Get the config and preference
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();
		
		//Start the form and name it if necessary.
		VForm form = VForm.getNew( pref, "start" );
		// Only set the form name if it is a per-session unique id
		if ( form.getUniqueFormNameFormat( ) != null ) 
		{
			form.setName(FORM_NAME);
		}		

		// Set the flag for the beep.
		boolean startWithBeep = true;
		String tempStart = config.getSettingValue("start_with_beep", md);
		if (tempStart != null && "false".equalsIgnoreCase(tempStart))
		{
			startWithBeep = false;
		}

		// Set the flag for termination on DTMF
		boolean terminateOnDtmf = true;
		String tempTerminate = config.getSettingValue("terminate_on_dtmf", md);
		if (tempTerminate != null && "false".equalsIgnoreCase(tempTerminate)){
			terminateOnDtmf = false;
		}

		// Set the max time record time
		int recordTimeOut = 180;
		String maxTimeStr = config.getSettingValue("max_record_time", md);
		if (maxTimeStr != null)
		{
			int maxTimeMSIndex = maxTimeStr.indexOf("ms");
			int maxTimeSIndex = maxTimeStr.indexOf("s");
		
			if (maxTimeMSIndex > -1)
			{
				throw new VoiceElementConfigException(
						"The Max Record Time setting must be configured using the time unit identifier s instead of ms.");
			}
		
			if (maxTimeSIndex > -1)
			{
				maxTimeStr = maxTimeStr.substring(0, maxTimeSIndex);
			}
			recordTimeOut = Integer.parseInt(maxTimeStr);
		}

		// Set the type of file to record
		VRecord record = null;
		String fileType = config.getSettingValue("file_type", md);
		if ("wav".equals(fileType))
		{
			record = VRecord.getNew( pref, RECORD_FIELD_NAME, recordTimeOut, "audio/wav", startWithBeep,
					terminateOnDtmf );
		}
		else if ("vox".equals(fileType))
		{
			record = VRecord.getNew( pref, RECORD_FIELD_NAME, recordTimeOut, "audio/vox", startWithBeep,
					terminateOnDtmf );
		}
		else if ("au".equals(fileType))
		{
			record = VRecord.getNew( pref, RECORD_FIELD_NAME, recordTimeOut, "audio/au", startWithBeep,
					terminateOnDtmf );
		}
		else
		{
			String mimeType = config.getSettingValue("mime_type", md);
			record = VRecord.getNew( pref, RECORD_FIELD_NAME, recordTimeOut, mimeType, startWithBeep,
					terminateOnDtmf );
		}
		//Set the VRecord to not submit since we need to submit certain variables from that control.
		record.setSubmitThis( false );

		//Add the initial audio group
		VoiceElementConfig.AudioGroup initialAG = 
			config.getAudioGroup( "initial_audio_group", 1 );
		if( initialAG != null )
		{
			//Prompt logging for the initial prompt.
			form.add( VoiceElementUtil.getInitialAudioGroupLogBlock( pref, null,
					"initial_audio_group", RECORD_FIELD_NAME ) );
			record.setPromptCount( 1, initialAG.constructAudio( md ) );
		}
		else
		{
			throw new ElementException( "The initial_audio_group is required for " + 
					md.getCurrentElement() + " voice element." );
		}
		
		/**
		 * the optional final silence setting.
		 * 
		 */
		int terminationSilence = 4;
		/*
		 * Technically this should always exist since we have use a default value
		 * but we shall test for null as well.
		 */
		String silenceStr = config.getSettingValue("final_silence", md );
		if (silenceStr != null)
		{
			int tmpMSIndex = silenceStr.indexOf("ms");
			int tmpSIndex = silenceStr.indexOf("s");
			if (tmpMSIndex > -1)
			{
				silenceStr = silenceStr.substring(0, tmpMSIndex);
				terminationSilence = Integer.parseInt(silenceStr);
				record.setTerminationSilenceMS(terminationSilence);
			}
			else
			{
				if (tmpSIndex > -1)
				{
					silenceStr = silenceStr.substring(0, tmpSIndex);
				}
				
				terminationSilence = Integer.parseInt(silenceStr);
				record.setTerminationSilence(terminationSilence);
			}
		}
		else
		{
			record.setTerminationSilence(terminationSilence);
		}

		//Set the noinput event for this field.
		NoInputPrompt noinput = new NoInputPrompt( md, "noinput_audio_group",
				"max_noinput_count", getSubmitURL(),
		    3 );
		record.add( noinput.getEvent() );

		// add the variables to submit
		VAction action = VAction.getNew( pref, VAction.VAR, "duration", RECORD_FIELD_NAME + "$.duration", false );
		action.add( VAction.VAR, "size", RECORD_FIELD_NAME + "$.size", false );
		action.add( VAction.VAR, "termchar", RECORD_FIELD_NAME + "$.termchar", false );
		action.add( VAction.VAR, "maxtime", RECORD_FIELD_NAME + "$.maxtime", false );
		record.add( action );

		// submit the output variables.
		VAction submitAction = getSubmitVAction(RECORD_FIELD_NAME + " duration size termchar maxtime", pref);
		submitAction.setEncoding( "multipart/form-data" );
		record.add( submitAction );
		
		/**
		 * If the keep_recording_on_hangup setting is true then we need to submit the recording even if
		 * the caller hung up while recording.
		 */
		boolean keepRecordingOnHangup = config.getBooleanSettingValue( "keep_recording_on_hangup", false, md );
		if( keepRecordingOnHangup )
		{
			VEvent hangupSubmitEvent1 = VEvent.getNew( pref, "connection.disconnect.hangup" );
			VEvent hangupSubmitEvent2 = VEvent.getNew( pref, "telephone.disconnect.hangup" );
			
			hangupSubmitEvent1.addCount( 1 );
			hangupSubmitEvent2.addCount( 1 );
			
			//Check whether the load of VRecord has occurred and set the var if it has not.
			VIfGroup checkValueIfGroup = VIfGroup.getNew( pref );
			VAction hangupOccurredBeforeRecord = 
				VAction.getNew( pref, VAction.VAR, HUNG_UP_WHILE_RECORDING_VAR_NAME, "before_recording", true );
			VAction hangupSubmitWithoutRecordingAction = 
				getSubmitVAction(HUNG_UP_WHILE_RECORDING_VAR_NAME, pref);
			hangupOccurredBeforeRecord.add( hangupSubmitWithoutRecordingAction );
			checkValueIfGroup.add( new IfCondition( RECORD_FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS, "undefined", false ), 
					null, hangupOccurredBeforeRecord );

			hangupSubmitEvent1.addItem( 1, checkValueIfGroup );
			hangupSubmitEvent2.addItem( 1, checkValueIfGroup );
			
			//Flag the fact that the user has hung up.
			VAction hangupOcurred = 
				VAction.getNew( pref, VAction.VAR, HUNG_UP_WHILE_RECORDING_VAR_NAME, "during_recording", true );
			
			//Assign the variables to submit after recording
			VAction hangupSubmitAction = 
				getSubmitVAction(RECORD_FIELD_NAME + " duration size termchar maxtime", pref);
			hangupSubmitAction.setEncoding("multipart/form-data");
			hangupSubmitAction.addSubmitArgument( HUNG_UP_WHILE_RECORDING_VAR_NAME );
			
			//Capture the variables from VRecord if it still has an input.
			hangupSubmitEvent1.addItem( 1, action );
			hangupSubmitEvent2.addItem( 1, action );
			hangupSubmitEvent1.addItem( 1, hangupOcurred );
			hangupSubmitEvent2.addItem( 1, hangupOcurred );
			hangupSubmitEvent1.addItem( 1, hangupSubmitAction );
			hangupSubmitEvent2.addItem( 1, hangupSubmitAction );
			hangupSubmitEvent1.setReprompt( 1, false );
			hangupSubmitEvent2.setReprompt( 1, false );
			record.add( hangupSubmitEvent1 );
			record.add( hangupSubmitEvent2 );
		}
		form.add( record );
		vxml.add( form );
	}
}
