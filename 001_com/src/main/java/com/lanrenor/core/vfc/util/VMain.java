package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.form.VForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One VoiceXML page, the answer to one request. The elements fill it; {@link #toString()}
 * writes it as VoiceXML 2.1 text: the document properties, variables, catches and forms, each
 * group in the order added.
 */
public class VMain
{
	private final VPreference preference;
	private final VProperty properties = new VProperty();
	/**
	 * Insertion ordered; a name added again keeps its first place.
	 */
	private final Map<String, String> variables = new LinkedHashMap<>();
	private final List<VEvent> events = new ArrayList<>();
	private final List<VForm> forms = new ArrayList<>();
	private String language;
	/**
	 * Used for the writer when setEncoding is never called.
	 */
	private String encoding = "UTF-8";
	private String maintainer;

	private VMain(VPreference preference)
	{
		this.preference = preference;
	}

	public static VMain getNew(VPreference pref)
	{
		return new VMain(pref);
	}

	public VPreference getPreference()
	{
		return preference;
	}

	/**
	 * The document properties; never null.
	 */
	public VProperty getProperties()
	{
		return properties;
	}

	public void add(VForm form)
	{
		forms.add(form);
	}

	/**
	 * Adds a document-level catch.
	 */
	public void add(VEvent event)
	{
		events.add(event);
	}

	/**
	 * Declares a document variable; declaring it again replaces its value.
	 *
	 * @param quoted true writes the value as a string literal, false as an expression
	 */
	public void add(String name, String value, boolean quoted)
	{
		// The value is turned into expression text now; a repeated name replaces the value but
		// keeps its place.
		variables.put(name, VXmlWriter.expr(value, quoted));
	}

	/**
	 * The document language (xml:lang), or null when none is set.
	 */
	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * The encoding named in the XML declaration; UTF-8 unless set.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Names the page's maintainer in a meta element; null leaves it out.
	 */
	public void setMaintainer(String maintainer)
	{
		this.maintainer = maintainer;
	}

	/**
	 * True while no form and no document-level catch has been added.
	 */
	public boolean isEmpty()
	{
		// Variables and properties do not count, so a page holding only those is empty; the
		// controller then skips sending it.
		return forms.isEmpty() && events.isEmpty();
	}

	@Override
	public String toString()
	{
		VXmlWriter out = new VXmlWriter(encoding);
		// Children are written in a fixed order: meta, properties, variables, catches, then forms.
		out.start("vxml").attr("version", "2.1").attr("xmlns", "http://www.w3.org/2001/vxml").attr("xml:lang", language);
		if (maintainer != null)
		{
			out.start("meta").attr("name", "maintainer").attr("content", maintainer).end();
		}
		properties.write(out);
		variables.forEach((name, expr) -> out.start("var").attr("name", name).attr("expr", expr).end());
		events.forEach(e -> e.write(out));
		forms.forEach(f -> f.write(out));
		// Closes the vxml element opened above.
		out.end();
		return out.toString();
	}
}
