/*
 * Rejects a setting value longer than a set number of characters. It returns a list holding one
 * message that names the setting, or an empty list when the value fits.
 */
package com.lanrenor.server.util;

import com.lanrenor.server.voiceElement.SettingParams;
import com.lanrenor.server.voiceElement.SettingValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldLengthValidator implements SettingValidator
{
	private int maxLength = 255;

	// constructors
	public FieldLengthValidator(int maxLength) { this.maxLength = maxLength; }

	// methods
	public List<String> validate(String value, SettingParams setting, Map<String, SettingParams> allSettingParams) {
		List<String> errors = new ArrayList<String>(1);
		// A value exactly maxLength long passes: with the default of 255, 255 characters is
		// accepted.
		if(value.length() > this.maxLength) {
			errors.add("The \"" + setting.getDisplayName() + "\" length should be <= " + this.maxLength + " characters.");
		}
		return errors;
	}
}
