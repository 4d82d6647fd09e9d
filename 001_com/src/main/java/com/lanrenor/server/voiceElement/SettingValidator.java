package com.lanrenor.server.voiceElement;

import java.util.List;
import java.util.Map;

/**
 * A check of one setting's value, run when an application's configuration is loaded.
 */
public interface SettingValidator
{
	/**
	 * @param value the setting's value, "" when unset
	 * @param setting the setting
	 * @param allSettingParams every setting of the element by real name
	 * @return the errors; never null, empty when the value is valid
	 */
	List<String> validate(String value, SettingParams setting, Map<String, SettingParams> allSettingParams);
}
