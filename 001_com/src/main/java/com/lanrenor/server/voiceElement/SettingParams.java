package com.lanrenor.server.voiceElement;

/**
 * A setting and its value in one element's configuration, as validators see it.
 */
public class SettingParams
{
	/**
	 * An immutable pair. Validators look one up per setting by real name and use the display name
	 * in their messages.
	 */
	private final String displayName;

	private final String currentValue;

	public SettingParams(String displayName, String currentValue)
	{
		this.displayName = displayName;
		this.currentValue = currentValue;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * The configured value; "" when the setting is not set.
	 */
	public String getCurrentValue()
	{
		return currentValue;
	}
}
