package com.lanrenor.server.xml;

import java.util.Map;

/**
 * A setting whose call data references were replaced by script identifiers, and the values those
 * identifiers stand for.
 */
public class SettingSubstitutionResult
{
	/**
	 * Null when the setting has neither a value nor a default.
	 */
	private final String settingValue;

	/**
	 * Keeps the order of appearance. This is the map the substitution filled, not a copy.
	 */
	private final Map<String, Object> substituteValues;

	SettingSubstitutionResult(String settingValue, Map<String, Object> substituteValues)
	{
		this.settingValue = settingValue;
		this.substituteValues = substituteValues;
	}

	public String getSettingValue()
	{
		return settingValue;
	}

	/**
	 * Identifier to value; never null.
	 */
	public Map<String, Object> getSubstituteValues()
	{
		return substituteValues;
	}
}
