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

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

/**
 * This voice element asks the caller for input.  The caller's response
 * is then saved to an audio file.
 */

public class MRecord extends VoiceElementBase implements LanrenorElement {

  /**
   * When unique form names are in use, these fixed names are given to the record form and the
   * hangup form.
   */
  protected static final String FORM_NAME = "recordForm";
  protected static final String HANGUP_FORM_NAME = "hangupForm";
  protected static final String RECORD_FIELD_NAME = "VRecord";
  /**
   * Default noinput timeout, used both as the setting default and when the setting has no value at
   * request time.
   */
  protected static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
  protected static final boolean DEFAULT_FTP_IN_BACKGROUND = true;
  /**
   * Name of the VoiceXML variable the browser submits when a hangup is caught; its value is
   * "before_recording" or "during_recording".
   */
  protected static final String HUNG_UP_WHILE_RECORDING_VAR_NAME =
      "hungUpWhileRecording";
  /**
   * Element data name holding "false", "before_recording" or "during_recording".
   */
  protected static final String HUNG_UP_ELEMENT_DATA_NAME =
      "recordingEndedByHangup";
  
  // setting names
  protected final static String FTP_HOST = "ftp_host";
  
  

  /**
   * Returns the display name for this voice element.
   */
  public String getElementName() {
    return "Record";
  }

  /**
   * Returns the description of this voice element.
   */
  public String getDescription() {
    return "This voice element makes a recording of the caller's voice when " +
           "prompted. It then saves the audio file to the location specified " +
           "in the configuration in the specified format.";
  }

  /**
   * Returns the name of the folder to use to categorize this voice element.
   */
  public String getDisplayFolderName()
  {
    return "Record";
  }

  /**
   * This method returns an array of <code>Settings</code>,
   * one for each of the
   * possible configuration settings for this voice element.
   *
   * @return an array of <code>Settings</code>.
   */
  public Setting[] getSettings()
      throws ElementException {
    // Settings 0 and 1 are built by number; the rest are indexed by name, and the defaults and
    // dependencies below refer to these indices, so reordering breaks them.
    Setting[] settingArray = new Setting[17];

    // 0
    settingArray[0] = new Setting(Setting.NOINPUT_TIMEOUT);

    // 1
    settingArray[1] = new Setting(Setting.MAX_NOINPUT_COUNT);

    // 2
    settingArray[2] = new Setting( "start_with_beep", "Start With Beep",
                    "This setting indicates whether or not the caller should " +
                    "hear a beep before recording. Default = true.", true,
                    true, true, Setting.BOOLEAN);

    // 3
    settingArray[3] = new Setting( "terminate_on_dtmf", "Terminate On DTMF",
        "This setting indicates whether or not the caller can end the " +
        "recording by pressing a key. Default = true.",
        true, true, true, Setting.BOOLEAN);

    // 4
    settingArray[4] = new Setting( "keep_recording_on_hangup",
        "Keep Recording On Hangup", "This setting indicates whether the " +
        "recording should be saved even if the caller hung up while making the " +
        "recording. By default, this is set to false.", true, true, true,
        Setting.BOOLEAN);
    
    // 5
    settingArray[5] = new Setting( "max_record_time", "Max Record Time",
                    "The maximum time (in seconds) the recording is allowed " +
                    "to last. Possible values are positive integer values " +
                    "followed by s, for example, 50s. Default = 180s.",
                    true, true, true, Setting.STRING);

    // 6
    settingArray[6] = new Setting( "final_silence", "Final Silence",
                    "The interval of silence (in seconds or milliseconds) that " +
                    "indicates the end of speech. Possible values are positive " +
                    "integer values followed by either s or ms, for example, 3s " +
                    "and 3000ms. Default = 4s.",
                    true, true, true, Setting.STRING);

    // 7
    settingArray[7] = new Setting( "filename", "Filename",
                    "This is the name of the file that will hold the " +
                    "recording. If blank, one will be chosen for you.",
                    false, true, true, Setting.STRING);

    // 8
    settingArray[8] = new Setting( "file_type", "File Type",
                    "This is the audio type of the file that will hold the " +
                    "recording. Default = wav", true, true, false,
                    new String[] {"wav", "vox", "au", "other"} );

    // 9
    settingArray[9] = new Setting( "mime_type", "MIME Type",
                    "This is the MIME type of the file that will hold the " +
                    "recording.", true, true, true, Setting.STRING);

    // 10
    settingArray[10] = new Setting( "extension", "File Extension",
        "This specifies the file extension to use for the recorded file. A " +
        "file extension different from the file type can be used. For " +
        "example, with a mime type of vox, the file extension could be set " +
        "to \"ulaw\".",
        false, true, true, Setting.STRING);

    // 11
    settingArray[11] = new Setting( "path", "Path",
                    "This is the path to the file that will hold the " +
                    "recording. Either the path, ftp host, or both must " +
                    "be specified.", false, true, true, Setting.STRING);

    // 12
    settingArray[12] = new Setting( FTP_HOST, "FTP Host",
                    "This is the domain name of the host to ftp the " +
                    "recording. Either the path, ftp host, or both must " +
                    "be specified.", false, true, true, Setting.STRING);

    // 13
    settingArray[13] = new Setting( "ftp_user", "FTP User",
                  "This is the user name to use when ftping the recording.",
                  true, true, true, Setting.STRING);

    // 14
    settingArray[14] = new Setting( "ftp_password", "FTP Password",
                  "This is the password to use when ftping the recording.",
                  true, true, true, Setting.STRING);

    // 15
    settingArray[15] = new Setting( "ftp_path", "FTP Path",
                  "This is the directory in which to ftp the recording.",
                  false, true, true, Setting.STRING);

    // 16
    settingArray[16] = new Setting( "ftp_in_background", "FTP In Background",
        "True if the ftp is to be performed in the background. Default = true.",
        true, true, true, Setting.BOOLEAN);



    // set defaults
    settingArray[0].setDefaultValue( DEFAULT_NOINPUT_TIMEOUT );
    // Default for setting 1, built by number above.
    settingArray[1].setDefaultValue( "3" );
    settingArray[2].setDefaultValue("true");
    settingArray[3].setDefaultValue("true");
    settingArray[4].setDefaultValue("false");
    settingArray[5].setDefaultValue("180s");
    settingArray[6].setDefaultValue("4s");
    settingArray[8].setDefaultValue("wav");
    settingArray[16].setDefaultValue( "true" );

    // The path setting is checked against the FTP host setting so both cannot be left blank.
    settingArray[11].setCustomValidator(new PathValidator(FTP_HOST));

    // set dependencies
    Dependency d1 = new Dependency(settingArray[8].getRealName(), "other", Dependency.EQUAL);
    Dependency[] depArray1 = { d1 };
    settingArray[9].setDependencies(depArray1);
    
    // FTP user, password, directory and background settings depend on the FTP host setting.
    Dependency[] ftpDependencies =
           { new Dependency( FTP_HOST, "", Dependency.NOT_EQUAL ) };
    settingArray[13].setDependencies( ftpDependencies );
    settingArray[14].setDependencies( ftpDependencies );
    settingArray[15].setDependencies( ftpDependencies );
    settingArray[16].setDependencies( ftpDependencies );

    return settingArray;
  }

  /**
   * Specifies the groups of audio this element supports, and the specific
   * order in which the groups should appear in the Audio tab of the properties
   * pane.
   */
  public String[] getAudioGroupDisplayOrder()
   {
      String[] displayOrder = {"Record Capture"};
      return displayOrder;
   }


  /**
   * Returns an array of AudioGroups for this voice element.
   *
   * @return an array of <code>AudioGroup</code>
   */
  public HashMap<String, AudioGroup[]> getAudioGroups()
      throws ElementException {
   HashMap<String, AudioGroup[]> groups = new HashMap<String, AudioGroup[]>(1);
   AudioGroup[] audioGroupArray = new AudioGroup[2];
   audioGroupArray[0] = new AudioGroup( AudioGroup.INITIAL );
   audioGroupArray[1] = new AudioGroup( AudioGroup.NOINPUT );
   groups.put("Record Capture", audioGroupArray);
   return groups;
  }

  /**
   * Returns an array of exit states for this voice element.
   *
   * @return array of <code>ExitState</code> objects describing each exit state.
   */
  public ExitState[] getExitStates()
      throws ElementException {
    ExitState[] exitStateArray = new ExitState[2];
    exitStateArray[0] = new ExitState( ExitState.DONE );
    exitStateArray[1] = new ExitState( ExitState.MAX_NOINPUT );
    return exitStateArray;
  }

  /**
   * Return an array of element data this voice element produces.
   *
   * @return array of <code>ElementData</code> objects describing each
   * piece of data.
   */
  public ElementData[] getElementData()
      throws ElementException {
    ElementData[] elementDataArray = new ElementData[3];
    // Set only when the path setting has a value; an FTP-only save leaves it absent.
    elementDataArray[0] =
        new ElementData( "filepath",
                         "This variable contains the full path of the " +
                         "file storing the caller's recording. Does not " +
                         "exist if the file was saved only via ftp." );
    elementDataArray[1] =
           new ElementData( "filename",
                            "This variable contains the name of the " +
                            "file storing the caller's recording." );
    elementDataArray[2] =
        new ElementData(HUNG_UP_ELEMENT_DATA_NAME,
                        "This variable is true if the caller hung up " +
                        "while making the recording, false if not.");
    return elementDataArray;
  }

  /**
   * Specifies whether this element supports local hotlinks.
   *
   * @return true if this voice element supports local hotlinks,
   * false otherwise.
   */
  public boolean areLocalHotlinksSupported()
  {
    return false;
  }

  /**
   * This method returns the name of the encoding to use when processing
   * the HTTP request
   *
   * @return the request encoding.
   */
   public String getRequestEncoding()
   {
      // Same encoding used to turn the recording back into bytes when it is saved.
      return "ISO-8859-1";
   }


  /**
   * Adds the VoiceXML for the current step of the recording to the body.
   *
   * @param vxml a <code>VMain</code> for adding elements to the body of the
   * VoiceXML document
   * @param reqParameters a <code>Hashtable</code> of the request parameters
   * @param md a <code>VoiceElementData</code> containing the state's data
   * @return the exit state, or null if the element has not finished
   * @throws VException if a failure occurs
   */
  public String addXmlBody( VMain vxml,
                            Hashtable reqParameters,
                            VoiceElementData md )
      throws VException, ElementException
   {

      VoiceElementConfig config = md.getVoiceElementConfig();
      VProperty prop = vxml.getProperties();
      // The noinput timeout is applied on every pass, including passes that return at once.
      String timeout = config.getSettingValue("noinput_timeout",md);
      if (timeout == null)
         prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
      else
         prop.add(VProperty.NOINPUT_TIMEOUT, timeout);

      // The noinput handler submits maxNoInput after the last allowed noinput, which ends the
      // element on that exit.
      if (reqParameters.get("maxNoInput") != null)
         return "max_noinput";

      String value = (String)reqParameters.get(RECORD_FIELD_NAME);
      String hangupWhileRecording =
          (String)reqParameters.get( HUNG_UP_WHILE_RECORDING_VAR_NAME );
      // With neither a recording nor a hangup flag this is the first pass: old element data is
      // cleared and the record form is sent, so null means the element is not yet done.
      if ( value == null && hangupWhileRecording == null  ) {
        md.removeAllElementData();
        record(vxml, md);
        return null;
      }
      else if ( value != null ) {
        String duration = (String) reqParameters.get( "duration" );
        String size = (String) reqParameters.get( "size" );
        String termchar = (String) reqParameters.get( "termchar" );
        String maxtime = (String) reqParameters.get( "maxtime" );
        // The browser submits the string "undefined" for shadow variables it never set, so those
        // are not stored.
        if ( duration != null && !"undefined".equals( duration ) )
          md.setElementData( "duration", duration, 1, true );
        if ( size != null && !"undefined".equals( size ) )
          md.setElementData( "size", size, 1, true );
        if ( termchar != null && !"undefined".equals( termchar ) )
          md.setElementData( "termchar", termchar, 0, true );
        if ( maxtime != null && !"undefined".equals( maxtime ) )
          md.setElementData( "maxtime", maxtime, 3, true );

        // The recording is saved before the hangup is handled, so a recording cut short by hangup
        // is still kept.
        saveRecording(value, md);

        // A hangup during recording exits with "done", but a form is also sent that reports the
        // disconnect back as a hangup action.
        if ( hangupWhileRecording != null ) {
          md.setElementData( HUNG_UP_ELEMENT_DATA_NAME, "during_recording" );
          VPreference pref = md.getPreference();
          VForm start = VForm.getNew( pref, "start" );
          if ( start.getUniqueFormNameFormat() != null )
            start.setName( HANGUP_FORM_NAME );
          VBlock block = VBlock.getNew( pref );
          VAction lanrenorAction = VAction.getNew( pref, VAction.VAR,
                                                       "lanrenor_action", "hangup",
                                                       true );
          VAction lanrenorAction2 =
              VAction.getNew( pref, VAction.VAR,
                                    "lanrenor_type", "telephone.disconnect",
                                    true );
          lanrenorAction.add( lanrenorAction2 );
          VAction submitAction = getSubmitVAction( "lanrenor_action lanrenor_type",
                                                   pref );
          block.add( lanrenorAction );
          block.add( submitAction );
          start.add(block);
          vxml.add(start);
        }
        else
          md.setElementData(HUNG_UP_ELEMENT_DATA_NAME, "false");

        return "done";
      }
      else if ( hangupWhileRecording != null ) {
        // A hangup before any audio saves nothing; the session is ended and null is returned, so
        // no exit state is taken.
        md.setElementData(HUNG_UP_ELEMENT_DATA_NAME, "before_recording");
        VPreference pref = md.getPreference();
        VForm start = VForm.getNew( pref, "start" );
        if ( start.getUniqueFormNameFormat() != null )
          start.setName( HANGUP_FORM_NAME );
        VBlock block = VBlock.getNew( pref );
        VAction lanrenorAction = VAction.getNew( pref, VAction.VAR,
                                                     "lanrenor_action", "hangup",
                                                     true );
        VAction lanrenorAction2 =
            VAction.getNew( pref, VAction.VAR,
                                  "lanrenor_type", "telephone.disconnect",
                                  true );
        lanrenorAction.add( lanrenorAction2 );
        VAction submitAction = getSubmitVAction( "lanrenor_action lanrenor_type",
                                                 pref );
        block.add( lanrenorAction );
        block.add( submitAction );
        start.add(block);
        vxml.add(start);

        md.invalidateSession(false);
        return null;
      }

      // Reached only when both values are null, which the first branch has already handled.
      return "done";
   }

  /**
   * Returns a unique name.  Used when we need a file name and one
   * was not specified.
   *
   * @return the unique file name.
   */
  private String getUniqueName() {
    // Random suffix lies in 10..999, added to the millisecond clock; for example
    // "audio1700000000000" + 42. Two calls in the same millisecond can still collide.
    int lower = 10;
    int upper = 1000;
    Random random = new Random();
    int randomNumber = random.nextInt(upper-lower)+lower;
     return "audio" + new Date().getTime() + randomNumber;
  }

  /**
   * Determines if the file should be saved locally and/or to an FTP
   * location and then saves the file there.
   *
   * @param value the audio to record.
   * @param md the <code>VoiceElementData</code> for the current state.
   *
   * @throws ElementException if an error occurs saving the file.
   */
  protected void saveRecording( String value, VoiceElementData md )
      throws ElementException {
    // Determine file and get name and type to use.
    VoiceElementConfig config = md.getVoiceElementConfig();
    String fileName = config.getSettingValue( "filename", md );
    // A blank or missing filename gets a generated one.
    if ( fileName == null || "".equals( fileName.trim() ) )
      fileName = getUniqueName();
    String extension = config.getSettingValue( "extension", md );
    String fileType = config.getSettingValue( "file_type", md );

    // Add extension to the file name.
    if ( extension == null || "".equals( extension.trim() ) ) {
      String endsWith = null;
      int index = fileName.lastIndexOf(".");
      if (index >= 0)
        endsWith = fileName.substring(index);
      if ( "wav".equals(fileType) && !".wav".equalsIgnoreCase(endsWith) )
        fileName = fileName + ".wav";
      else if ( "vox".equals(fileType) &&
                                       !".vox".equalsIgnoreCase(endsWith) )
        fileName = fileName + ".vox";
      else if ( "au".equals(fileType) && !".au".equalsIgnoreCase(endsWith) )
        fileName = fileName + ".au";
    }
    else {
      // One leading dot is dropped so ".ulaw" and "ulaw" both give "name.ulaw".
      if ( extension.startsWith( "." ) )
        extension = extension.substring( 1 );
      fileName = fileName + '.' + extension;
    }
    md.setElementData( "filename", fileName, 0, true );

    // Save to local file if path specified
    String path = config.getSettingValue( "path", md );
    // A path and an FTP host may both be set, in which case the file is saved locally and also
    // uploaded.
    if ( path != null ) {
      String completeFileName = saveToFile( path, fileName, value, md );
      md.setElementData( "filepath", completeFileName, 0, true );
    }

    // Save via FTP if host specified
    String host = config.getSettingValue( FTP_HOST, md );
    // Only one of the path and host may be missing; with both absent the element fails.
    if ( host == null ) {
      if ( path == null )
        throw new ElementException( "The " + md.getCurrentElement() +
            " voice element configuration must have at least the \"path\" " +
            "or " + " the \"ftp_host\" settings set." );
      return;
    }
    String user = config.getSettingValue( "ftp_user", md );
    if ( user == null )
      throw new ElementException( "An FTP user must be specified in the " +
          "\"ftp_user\" setting in order to FTP the recording for " +
         md.getCurrentElement() + '.' );
    String password = config.getSettingValue( "ftp_password", md );
    if ( password == null )
      throw new ElementException( "An FTP user password must be specified " +
          "in the \"ftp_password\" setting in order to FTP the recording " +
          "for " + md.getCurrentElement() + '.' );
    String directory = config.getSettingValue( "ftp_path", md );
    
    // With background FTP, connect and login errors still show up here, but store errors are lost
    // inside the thread.
    try {
      FTPBackgrounder.startFTP( host, user, password, directory, fileName,
                                value, config.getBooleanSettingValue(
                                  "ftp_in_background",
                                  DEFAULT_FTP_IN_BACKGROUND,
                                  md ) );
    } catch ( Exception e ) {
      // Only the message is kept; the original exception and its type are dropped.
      throw new ElementException( e.getMessage() );
    }
  }

  /**
   * Saves the audio to a file.
   *
   * @param path the path to the directory in which to save the file.
   * @param filename the name of the file to create.
   * @param value the audio string to turn into a file.
   * @param md the <code>VoiceElementData</code> for the current state.
   *
   * @throws ElementException if the path is not a directory or the file
   * cannot be saved.
   */
  protected String saveToFile( String path, String filename, String value,
                             VoiceElementData md )
      throws ElementException {
    File thePath = new File(path);
    // The directory must already exist; it is not created here.
    if ( !thePath.isDirectory() )
      throw new ElementException( "The path given for recording, " + path +
                                  ", is not a directory." );
    VPreference pref = md.getPreference();
    return MiscVoiceElementUtil.getRecordingFile(
        pref.getBrowserType(), thePath, filename, value,
        md.getCurrentElement() );
  }

  /**
   * Makes the record request to the user.
   *
   * @param vxml a <code>VMain</code> for adding elements to the body
   * of the VoiceXML document
   * @param md the <code>VoiceElementData</code> containing the state's data
   *
   * @throws VException if an error occurs
   * @throws ElementException if an error occurs
   */
  private void record(VMain vxml, VoiceElementData md)
      throws VException, ElementException {

    // Get common objects and items
    VoiceElementConfig config = md.getVoiceElementConfig();
    VPreference pref = md.getPreference();
    VForm form = VForm.getNew(pref, "start");
    if (form.getUniqueFormNameFormat() != null)
      form.setName(FORM_NAME);

    // Get settings and modify some slightly for getting VRecord
    boolean startWithBeep = true;
    String tempStart = config.getSettingValue( "start_with_beep", md );
    // Only "false" turns the beep off; any other value leaves it on.
    if (tempStart != null && "false".equalsIgnoreCase( tempStart ))
      startWithBeep = false;

    boolean terminateOnDtmf = true;
    String tempTerminate =
        config.getSettingValue( "terminate_on_dtmf", md );
    if (tempTerminate != null && "false".equalsIgnoreCase( tempTerminate ))
      terminateOnDtmf = false;

    int recordTimeOut = 180;
    String maxTimeStr = config.getSettingValue( "max_record_time", md );
    // Max record time is in whole seconds; "50s" gives 50, and a bare "50" is also read as
    // seconds.
    if (maxTimeStr != null) {
            // Check if this is defined in seconds or ms and remove the unit description
            int maxTimeMSIndex = maxTimeStr.indexOf("ms");
            // The "ms" check runs first, because indexOf("s") also matches the s in "ms".
            int maxTimeSIndex = maxTimeStr.indexOf("s");
            if(maxTimeMSIndex > -1) {
                throw new VoiceElementConfigException(
                    "The Max Record Time setting must be configured using " +
                    "the time unit identifier s instead of ms.");
            }


            // Remove the "s" that indicates the value is in seconds
            if(maxTimeSIndex > -1) {
                maxTimeStr = maxTimeStr.substring(0, maxTimeSIndex);
            }

            // A value that is not an integer after the "s" is removed throws
            // NumberFormatException.
            recordTimeOut = Integer.parseInt(maxTimeStr);
    }

    // Create the VRecord
    VRecord record = null;
    // Any file type that is not wav, vox or au, such as "other", uses the mime_type setting.
    String fileType = config.getSettingValue( "file_type", md );
    if ( "wav".equals(fileType) )
      record = VRecord.getNew(
          pref, RECORD_FIELD_NAME, recordTimeOut, "audio/wav",
          startWithBeep, terminateOnDtmf );
    else if ( "vox".equals(fileType) )
      record = VRecord.getNew(
          pref, RECORD_FIELD_NAME, recordTimeOut, "audio/vox",
          startWithBeep, terminateOnDtmf );
    else if ( "au".equals(fileType) )
      record = VRecord.getNew(
          pref, RECORD_FIELD_NAME, recordTimeOut, "audio/au",
          startWithBeep, terminateOnDtmf );
    else {
      String mimeType = config.getSettingValue( "mime_type", md );
      record = VRecord.getNew(
          pref, RECORD_FIELD_NAME, recordTimeOut, mimeType,
          startWithBeep, terminateOnDtmf );
    }
    // The record field does not submit itself; the submit action below sends it with its shadow
    // values.
    record.setSubmitThis(false);

    // Add audio to VRecord
    VoiceElementConfig.AudioGroup initialAG =
        config.getAudioGroup("initial_audio_group",
                             1);
    // The initial audio group is required, since it is the prompt played before recording.
    if (initialAG != null) {
      form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
          pref, null, "initial_audio_group", RECORD_FIELD_NAME));
      record.setPromptCount(1, initialAG.constructAudio(md));
    }
    else
      throw new ElementException("The " +
          "initial_audio_group" +
          " is required for " +
          md.getCurrentElement() + " voice element.");

    // Get final_silence value.
    int terminationSilence = 4;
    String silenceStr = config.getSettingValue("final_silence", md);
    if (silenceStr != null) {
      // "ms" is tested first because "3000ms" also contains "s"; "3000ms" sets 3000 milliseconds,
      // and "3s" or a bare "3" sets 3 seconds.
      int tmpMSIndex = silenceStr.indexOf("ms");
      int tmpSIndex = silenceStr.indexOf("s");

      if(tmpMSIndex > -1) {
        silenceStr = silenceStr.substring(0, tmpMSIndex);
        terminationSilence = Integer.parseInt(silenceStr);
        record.setTerminationSilenceMS(terminationSilence);
      }
      else {
        if(tmpSIndex > -1)
          silenceStr = silenceStr.substring(0, tmpSIndex);
        terminationSilence = Integer.parseInt(silenceStr);
        record.setTerminationSilence(terminationSilence);
      }
    } else
      record.setTerminationSilence( terminationSilence );

    // Add noinput event to VRecord
    NoInputPrompt noinput = new NoInputPrompt(
        md, "noinput_audio_group",
        "max_noinput_count",
        getSubmitURL(), 3);
    record.add(noinput.getEvent());

    // Add action that assigns dummy VRecord internal variables to real ones
    VAction action = VAction.getNew(
        pref, VAction.VAR, "duration", "VRecord$.duration", false );
    action.add( VAction.VAR, "size", "VRecord$.size", false );
    action.add( VAction.VAR, "termchar", "VRecord$.termchar", false );
    action.add( VAction.VAR, "maxtime", "VRecord$.maxtime", false );
    record.add(action);

    // Add submit action
    VAction submitAction = getSubmitVAction(
        RECORD_FIELD_NAME+" duration size termchar maxtime", pref);
    // Multipart encoding is needed to send the recorded audio in the submit.
    submitAction.setEncoding("multipart/form-data");
    record.add(submitAction);

    // If we're supposed to keep the recording when the caller hangs up,
    // add the event and necessary items.
    boolean keepRecordingOnHangup =
        config.getBooleanSettingValue( "keep_recording_on_hangup", false, md );
    // Both the connection and telephone disconnect event names are caught so either form of hangup
    // is handled.
    if ( keepRecordingOnHangup ) {
      VEvent hangupSubmitEvent1 =
          VEvent.getNew( pref, "connection.disconnect.hangup" );
      VEvent hangupSubmitEvent2 =
          VEvent.getNew( pref, "telephone.disconnect.hangup" );
      hangupSubmitEvent1.addCount( 1 );
      hangupSubmitEvent2.addCount( 1 );

      VIfGroup checkValueIfGroup = VIfGroup.getNew( pref );
      VAction hangupOccurredBeforeRecord = VAction.getNew(
          pref, VAction.VAR, HUNG_UP_WHILE_RECORDING_VAR_NAME,
          "before_recording", true );
      VAction hangupSubmitWithoutRecordingAction =
          getSubmitVAction( HUNG_UP_WHILE_RECORDING_VAR_NAME, pref );
      hangupOccurredBeforeRecord.add( hangupSubmitWithoutRecordingAction );
      // If the record field is still undefined, nothing was captured: only the before-recording
      // flag is submitted, and the if-group stops the event there.
      checkValueIfGroup.add(
          new IfCondition( RECORD_FIELD_NAME, IfCondition.EXPRESSION, IfCondition.EQUALS,
                           "undefined", false ), null,
          hangupOccurredBeforeRecord );

      hangupSubmitEvent1.addItem( 1, checkValueIfGroup );
      hangupSubmitEvent2.addItem( 1, checkValueIfGroup );

      VAction hangupOcurred = VAction.getNew( pref, VAction.VAR,
                                              HUNG_UP_WHILE_RECORDING_VAR_NAME,
                                              "during_recording", true );
      VAction hangupSubmitAction = getSubmitVAction(
          RECORD_FIELD_NAME+" duration size termchar maxtime", pref);
      hangupSubmitAction.setEncoding("multipart/form-data");
      hangupSubmitAction.addSubmitArgument(HUNG_UP_WHILE_RECORDING_VAR_NAME);

      // Order matters: copy the shadow values, set the during-recording flag, then submit the
      // audio together with the flag.
      hangupSubmitEvent1.addItem( 1, action );
      hangupSubmitEvent2.addItem( 1, action );
      hangupSubmitEvent1.addItem( 1, hangupOcurred );
      hangupSubmitEvent2.addItem( 1, hangupOcurred );
      hangupSubmitEvent1.addItem( 1, hangupSubmitAction );
      hangupSubmitEvent2.addItem( 1, hangupSubmitAction );
      // The event must not reprompt, because the call is gone after the hangup.
      hangupSubmitEvent1.setReprompt( 1, false );
      hangupSubmitEvent2.setReprompt( 1, false );

      record.add( hangupSubmitEvent1 );
      record.add( hangupSubmitEvent2 );
    }

    form.add(record);
    vxml.add(form);
  }
}
