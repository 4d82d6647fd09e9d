package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The grammars of one input: inline voice and DTMF items, and external voice and DTMF
 * sources. It writes one {@code <grammar>} per part that has content, and nothing when it has
 * none. Inline items are SRGS XML unless another media type is set; then each item is written
 * as the raw text of its own grammar (for example a DTMF regular expression).
 */
public class VGrammar
{
	/**
	 * Inline items are built as SRGS rules only when the media type is unset or this one.
	 */
	private static final String SRGS = "application/srgs+xml";

	private record Item(String text, String slot, String value, String weight, String lang)
	{
	}

	private String language;
	private String version;
	private String mediaType;
	/**
	 * A Float so that an unset weight stays null. Only external grammars write it.
	 */
	private Float weight;
	private String speechSource;
	private String dtmfSource;
	/**
	 * Empty by default, so write skips inline parts that were never set.
	 */
	private List<Item> speech = List.of();
	private List<Item> dtmf = List.of();

	protected VGrammar()
	{
	}

	public static VGrammar getNew(VPreference pref)
	{
		return new VGrammar();
	}

	/**
	 * @param dynamic marks a grammar built for this page only (the callers' hotlink grammars);
	 *            every grammar here is written into the page, so it changes nothing
	 */
	public static VGrammar getNew(VPreference pref, boolean dynamic)
	{
		// The dynamic flag is ignored; the result is the same as getNew(pref).
		return new VGrammar();
	}

	/**
	 * The language of the voice grammars (xml:lang); null removes it.
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setMediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}

	public void setWeight(float weight)
	{
		this.weight = weight;
	}

	public void setSpeechSource(String url)
	{
		speechSource = url;
	}

	public void setDtmfSource(String url)
	{
		dtmfSource = url;
	}

	/**
	 * Sets the voice items; the recognizer returns the words said.
	 */
	public void setSpeechInline(String[] items)
	{
		setSpeechInline(items, null, null, null, null);
	}

	/**
	 * Sets the voice items; item i returns values[i] into the slot slots[i] and may carry its
	 * own language. Arrays other than items may be null or hold nulls.
	 */
	public void setSpeechInline(String[] items, String[] slots, String[] values, String[] langs)
	{
		setSpeechInline(items, slots, values, null, langs);
	}

	/**
	 * As {@link #setSpeechInline(String[], String[], String[], String[])}, with a weight per item.
	 */
	public void setSpeechInline(String[] items, String[] slots, String[] values, String[] weights, String[] langs)
	{
		speech = items(items, slots, values, weights, langs);
	}

	/**
	 * Sets the DTMF items; an item of several keys ("12") is the key sequence.
	 */
	public void setDtmfInline(String[] items)
	{
		setDtmfInline(items, null, null, null);
	}

	public void setDtmfInline(String[] items, String[] slots, String[] values, String[] langs)
	{
		// DTMF items take no language and no weight; langs is ignored.
		dtmf = items(items, slots, values, null, null);
	}

	public void write(VXmlWriter out)
	{
		// Inline grammars come before external sources, voice before DTMF.
		writeInline(out, "voice", speech);
		writeInline(out, "dtmf", dtmf);
		writeExternal(out, "voice", speechSource);
		writeExternal(out, "dtmf", dtmfSource);
	}

	private void writeInline(VXmlWriter out, String mode, List<Item> items)
	{
		if (items.isEmpty())
		{
			return;
		}
		boolean voice = "voice".equals(mode);
		// Only voice grammars carry the language.
		String lang = voice ? language : null;
		// Under another media type, each item becomes its own grammar of raw text, and slots,
		// values and weights are not written.
		if (mediaType != null && !SRGS.equals(mediaType))
		{
			for (Item i : items)
			{
				out.start("grammar").attr("mode", mode).attr("type", mediaType).attr("xml:lang", lang).text(i.text()).end();
			}
			return;
		}
		// The tag format is declared only when at least one item returns a value.
		boolean tags = items.stream().anyMatch(i -> i.value() != null);
		// Inline SRGS grammars default to version 1.0; external ones write the version only if it
		// was set.
		out.start("grammar").attr("mode", mode).attr("version", version == null ? "1.0" : version)
			.attr("root", "main").attr("xml:lang", lang).attr("type", mediaType)
			.attr("tag-format", tags ? "semantics/1.0" : null);
		// The id must equal the root attribute above.
		out.start("rule").attr("id", "main").attr("scope", "public").start("one-of");
		for (Item i : items)
		{
			out.start("item").attr("weight", i.weight()).attr("xml:lang", voice ? i.lang() : null);
			out.text(voice ? i.text() : keys(i.text()));
			if (i.value() != null)
			{
				// A slot "city" makes the tag assign out.city; no slot assigns out itself.
				String target = i.slot() == null ? "out" : "out." + i.slot();
				out.start("tag").text(target + " = " + VXmlWriter.quote(i.value()) + ";").end();
			}
			out.end();
		}
		// Closes one-of, rule and grammar, in that order.
		out.end().end().end();
	}

	private void writeExternal(VXmlWriter out, String mode, String src)
	{
		if (src != null)
		{
			out.start("grammar").attr("mode", mode).attr("src", src).attr("type", mediaType).attr("weight", weight)
				.attr("xml:lang", "voice".equals(mode) ? language : null).attr("version", version).end();
		}
	}

	/**
	 * A run of DTMF keys as the space-separated tokens SRGS wants: "12#" becomes "1 2 #".
	 */
	private static String keys(String text)
	{
		// Only runs of two or more keys from 0-9, A-D, * and # are split. A single key or other
		// text passes unchanged.
		return text != null && text.matches("[0-9A-D*#]{2,}") ? String.join(" ", text.split("")) : text;
	}

	private static List<Item> items(String[] items, String[] slots, String[] values, String[] weights, String[] langs)
	{
		List<Item> list = new ArrayList<>();
		// A null items array gives an empty list, so nothing is written.
		for (int i = 0; items != null && i < items.length; i++)
		{
			list.add(new Item(items[i], at(slots, i), at(values, i), at(weights, i), at(langs, i)));
		}
		return list;
	}

	private static String at(String[] a, int i)
	{
		// A null or short array reads as null for the missing places.
		return a == null || i >= a.length ? null : a[i];
	}
}
