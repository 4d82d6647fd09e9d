package com.lanrenor.server.voiceElement.record;

import com.lanrenor.server.voiceElement.SettingParams;
import com.lanrenor.server.voiceElement.SettingValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks that either the "Path" or "FTP Host" setting are filled out
 * if the other is not.
 */
public class PathValidator implements SettingValidator {
  
  /**
   * Real name of the FTP host setting that this validator checks against.
   */
  private final String ftpHostSettingName;
  
  public PathValidator( String ftpHostSettingName ) {
    this.ftpHostSettingName = ftpHostSettingName;
  }
  
  /**
   * Makes sure the path and the FTP host are not both left blank.
   *
   * @param value The value of the setting associated with this
   * validator.
   * @param setting The setting associated with this validator.
   * @param allSettingParams All of the settings for this voice element.
   * @return Any errors produced by the validation.  This will never
   * be null, but the list may be empty.
   */
  public List<String> validate( String value, SettingParams setting,
                                Map<String, SettingParams> allSettingParams ) {
    // Errors are reported only when this setting is blank; a set path always passes whatever the
    // FTP host holds.
    List<String> errors = new ArrayList<String>(1);
    if ( value == null || value.length() == 0 ) {
      SettingParams ftpHostSetting = allSettingParams.get( ftpHostSettingName );
      // A missing FTP host setting is reported as an error so a wrong name does not pass silently.
      if ( ftpHostSetting != null ) {
        String ftpHost = ftpHostSetting.getCurrentValue();
        if ( ftpHost == null || ftpHost.length() == 0 )
          errors.add( "The settings \"" + setting.getDisplayName() +
              "\" and \"" + ftpHostSetting.getDisplayName() + "\" " +
              "cannot both be left blank." );
      }
      else
        errors.add( "Unable to validate the setting \"" +
                    setting.getDisplayName() + "\" because there is no " +
                    "setting with a real name of \"" + ftpHostSettingName + "\"." );
    }
    // Never null; an empty list means the setting is valid.
    return errors;
  }
}
