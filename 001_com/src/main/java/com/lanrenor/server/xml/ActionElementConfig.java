package com.lanrenor.server.xml;

import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.Setting;

import org.w3c.dom.Element;

/**
 * The configuration of an action element: settings and its exit (see {@link ElementConfig}).
 */
public class ActionElementConfig extends ElementConfig
{
	public ActionElementConfig(Element xml, Setting[] declaredSettings)
	{
		super(xml, declaredSettings);
	}

	/**
	 * The setting's first value, or its declared default; null when it has neither.
	 */
	public String getSettingValue(String name, ActionElementData data) throws ElementConfigException
	{
		// References are replaced unless the setting is declared not substitutable.
		return value(name, data.getControllerData());
	}

	/**
	 * All the setting's values in file order; null when there are none.
	 */
	public String[] getSettingValues(String name, ActionElementData data)
	{
		// Every value gets the same substitution rule as a single one.
		return values(name, data.getControllerData());
	}

	/**
	 * The setting with each call data reference replaced by a script identifier, for a script
	 * engine that is given the identifiers' values.
	 */
	public SettingSubstitutionResult getJavaScriptSetting(String name, ActionElementData data)
	{
		// Reads the raw value, so this runs even for settings declared not substitutable.
		// References become identifiers, not values.
		return substituteForScript(rawValue(name), data.getControllerData());
	}

	/**
	 * The element and its setting names (values are left out: some are secrets).
	 */
	public String toString()
	{
		return getElementName() + " " + java.util.Arrays.toString(getSettingNames());
	}
}
