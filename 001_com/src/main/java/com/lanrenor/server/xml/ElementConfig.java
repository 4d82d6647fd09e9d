package com.lanrenor.server.xml;

import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.SettingParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of an application definition:
 * <pre>
 * &lt;element name="GetDigits" class="...MBasicDigit"&gt;
 *   &lt;setting name="min_digit"&gt;4&lt;/setting&gt;        (may repeat: the values in order)
 *   &lt;exit state="done" next="Bye"/&gt;                  (no next: the call ends)
 * &lt;/element&gt;
 * </pre>
 * A setting left out takes the default the element declares. Values may refer to call data:
 * {Data.Element.ELEMENT.NAME}, {Data.Session.NAME} and {Data.Local.NAME}; such a reference is
 * replaced on every read (an unknown one by nothing), except in settings the element declares
 * as not substitutable.
 */
public abstract class ElementConfig
{
	/**
	 * A name may contain dots. For Element data the last dot splits the element from the data
	 * name: {Data.Element.Get.Digits.value} is element Get.Digits, data value.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\{Data\\.(Element|Session|Local)\\.([^{}]+)\\}");

	private final String elementName;

	/**
	 * Keeps the order in which each name first appears; a repeated name adds to that name's list.
	 */
	private final Map<String, List<String>> settings = new LinkedHashMap<String, List<String>>();

	private final Map<String, Setting> declared = new HashMap<String, Setting>();

	private final Map<String, String> exits = new HashMap<String, String>();

	ElementConfig(Element xml, Setting[] declaredSettings)
	{
		elementName = xml.getAttribute("name");
		if (declaredSettings != null)
		{
			for (Setting setting : declaredSettings)
				declared.put(setting.getRealName(), setting);
		}
		for (Element setting : children(xml, "setting"))
			settings.computeIfAbsent(setting.getAttribute("name"), n -> new ArrayList<String>()).add(setting.getTextContent());
		for (Element exit : children(xml, "exit"))
			exits.put(exit.getAttribute("state"), exit.hasAttribute("next") ? exit.getAttribute("next") : null);
	}

	/**
	 * Looks at direct children only, so elements nested deeper are not picked up.
	 */
	static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node instanceof Element && tag.equals(node.getNodeName()))
				list.add((Element) node);
		}
		return list;
	}

	public String getElementName()
	{
		return elementName;
	}

	/**
	 * The element that follows an exit state; null when the call ends there.
	 *
	 * @throws ElementConfigException when the configuration gives the exit state no place
	 */
	public String getNextElement(String exitState) throws ElementConfigException
	{
		// Uses containsKey rather than a null check, because a null next element is a valid end of
		// call.
		if (!exits.containsKey(exitState))
			throw new ElementConfigException("The exit state " + exitState + " of " + elementName + " leads nowhere.");
		return exits.get(exitState);
	}

	/**
	 * Every setting name in the configuration, in file order; empty when there are none.
	 */
	public String[] getSettingNames()
	{
		return settings.keySet().toArray(new String[0]);
	}

	/**
	 * Checks the configured values against the declared settings; the errors, none when valid.
	 */
	public List<String> validate()
	{
		Map<String, String> values = new HashMap<String, String>();
		Map<String, SettingParams> params = new HashMap<String, SettingParams>();
		// All values are gathered first, so one setting's check can look at the others.
		for (Setting setting : declared.values())
		{
			String value = rawValue(setting.getRealName());
			// A missing value is checked as empty text, so every declared setting is validated,
			// configured or not.
			values.put(setting.getRealName(), value == null ? "" : value);
			params.put(setting.getRealName(), new SettingParams(setting.getDisplayName(), value == null ? "" : value));
		}
		List<String> errors = new ArrayList<String>();
		for (Setting setting : declared.values())
		{
			for (String error : setting.validate(values.get(setting.getRealName()), values, params))
				errors.add(elementName + ": " + error);
		}
		return errors;
	}

	/**
	 * The first configured value, or else the declared default; null when there is neither.
	 */
	String rawValue(String name)
	{
		List<String> values = settings.get(name);
		if (values != null && !values.isEmpty())
			return values.get(0);
		Setting setting = declared.get(name);
		return setting == null ? null : setting.getDefaultValue();
	}

	/**
	 * All configured values; null when there are none.
	 */
	String[] rawValues(String name)
	{
		List<String> values = settings.get(name);
		if (values == null || values.isEmpty())
		{
			// Falls back to the declared default as a one-item array.
			String value = rawValue(name);
			return value == null ? null : new String[] { value };
		}
		// A new array on every call, so values() may overwrite its items.
		return values.toArray(new String[0]);
	}

	String value(String name, ControllerData cd)
	{
		return substitutable(name) ? substitute(rawValue(name), cd) : rawValue(name);
	}

	String[] values(String name, ControllerData cd)
	{
		String[] values = rawValues(name);
		if (values != null && substitutable(name))
		{
			for (int i = 0; i < values.length; i++)
				values[i] = substitute(values[i], cd);
		}
		return values;
	}

	private boolean substitutable(String name)
	{
		Setting setting = declared.get(name);
		// A setting that is not declared is substitutable.
		return setting == null || setting.isSubstitutable();
	}

	/**
	 * Replaces each call data reference in the text by its value.
	 */
	static String substitute(String text, ControllerData cd)
	{
		// Text with no brace holds no reference and is returned as is.
		if (text == null || text.indexOf('{') < 0)
			return text;
		StringBuffer out = new StringBuffer();
		// quoteReplacement keeps any $ or \ in a value literal; a missing value becomes nothing.
		forEachReference(text, cd, (matcher, value) -> matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value))), out);
		return out.toString();
	}

	/**
	 * The text with each reference replaced by a script identifier, and the values of those
	 * identifiers.
	 */
	static SettingSubstitutionResult substituteForScript(String text, ControllerData cd)
	{
		Map<String, Object> identifiers = new LinkedHashMap<String, Object>();
		if (text == null)
			return new SettingSubstitutionResult(null, identifiers);
		StringBuffer out = new StringBuffer();
		forEachReference(text, cd, (matcher, value) ->
		{
			// Identifiers are numbered in order of appearance, so two references give __s0 and
			// __s1. Each gets its own entry even when both name the same data.
			String id = "__s" + identifiers.size();
			identifiers.put(id, value);
			matcher.appendReplacement(out, id);
		}, out);
		return new SettingSubstitutionResult(out.toString(), identifiers);
	}

	private static void forEachReference(String text, ControllerData cd, BiConsumer<Matcher, Object> replace, StringBuffer out)
	{
		Matcher matcher = REFERENCE.matcher(text);
		while (matcher.find())
		{
			String name = matcher.group(2);
			Object value;
			switch (matcher.group(1))
			{
			case "Element":
				int dot = name.lastIndexOf('.');
				// A name with no dot has no element part and gives no value.
				value = dot < 0 ? null : cd.getElementData(name.substring(0, dot), name.substring(dot + 1));
				break;
			case "Session":
				value = cd.getSessionData(name);
				break;
			// Only Local is left, since the pattern allows just the three kinds.
			default:
				value = cd.getLocalVariable(name);
			}
			replace.accept(matcher, value);
		}
		// Copies the text after the last reference, or the whole text when there is none.
		matcher.appendTail(out);
	}
}
