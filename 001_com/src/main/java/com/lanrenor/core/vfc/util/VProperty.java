package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of VoiceXML properties, for the document, a form or a field. Names and values pass
 * through unchecked. A property added again keeps its first place and takes the new value.
 */
public class VProperty
{
	/** Code of the noinput timeout, the "timeout" property (for example "5s"). */
	public static final int NOINPUT_TIMEOUT = 9;
	/** Code of the "inputmodes" property: "dtmf", "voice" or "dtmf voice". */
	public static final int INPUT_MODES = 16;
	/** Code of the "maxnbest" property: how many recognition results one utterance returns. */
	public static final int MAX_NBEST = 33;

	/**
	 * Insertion ordered, so properties are written in the order first added.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * Package-private, so VMain builds the document's set itself.
	 */
	VProperty()
	{
	}

	public static VProperty getNew(VPreference pref, int code, String value) throws VException
	{
		VProperty p = new VProperty();
		p.add(code, value);
		return p;
	}

	public static VProperty getNew(VPreference pref, String name, String value)
	{
		VProperty p = new VProperty();
		p.add(name, value);
		return p;
	}

	public void add(int code, String value) throws VException
	{
		switch (code)
		{
			// Each code maps to the one property name written in the page.
			case NOINPUT_TIMEOUT: add("timeout", value); break;
			case INPUT_MODES: add("inputmodes", value); break;
			case MAX_NBEST: add("maxnbest", value); break;
			default: throw new VException("Unknown property code " + code);
		}
	}

	/**
	 * Sets a property by its name; a null value leaves it out of the page.
	 */
	public void add(String name, String value)
	{
		// A null value is stored, not removed, so the name keeps its place but nothing is written
		// for it.
		values.put(name, value);
	}

	public void write(VXmlWriter out)
	{
		values.forEach((name, value) ->
		{
			// Properties with a null value are skipped.
			if (value != null)
			{
				out.start("property").attr("name", name).attr("value", value).end();
			}
		});
	}
}
