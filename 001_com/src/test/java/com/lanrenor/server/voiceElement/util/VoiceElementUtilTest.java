/*
 * Data records each setElementData call in its own maps instead of storing it for a session, so
 * the tests can check names, values and logging. Each event is written inside a field element with
 * VXmlWriter, parsed and queried by XPath. catches condenses the catch elements into one
 * comparable line.
 */
package com.lanrenor.server.voiceElement.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class VoiceElementUtilTest
{
	private static final VPreference PREF = new VPreference(VPreference.DEFAULT_BROWSER_TYPE);

	/** Element data of the current element, kept here; the names set unlogged. */
	private static class Data extends VoiceElementData
	{
		/**
		 * Holds the current values by name; it is never cleared.
		 */
		final Map<String, String> data = new HashMap<>();
		/**
		 * Accumulates every name set with log false, even if it was later removed.
		 */
		final Set<String> unlogged = new HashSet<>();

		Data(String settings) throws Exception
		{
			// The settings go inside an element named E; its VoiceElementConfig gives the data its
			// settings, such as max_nomatch_count.
			super(null, new VoiceElementConfig(parse("<element name='E'>" + settings + "</element>").getDocumentElement(), null), PREF);
		}

		@Override
		public void setElementData(String name, String value, int type, boolean log)
		{
			// A null value deletes the entry, which is how a removal shows up in data.
			if (value == null)
			{
				data.remove(name);
			}
			else
			{
				data.put(name, value);
			}
			if (!log)
			{
				unlogged.add(name);
			}
		}
	}

	@Test
	void theMaximumCountSubmitsItsFlagAndZeroMeansNoMaximum() throws Exception
	{
		VEvent nomatch = new NoMatchPrompt(new Data("<setting name='max_nomatch_count'>2</setting>"), "nomatch_audio_group",
			"max_nomatch_count", "/Server", 3).getEvent();
		// With a maximum of 2, count 1 reprompts and count 2 submits the maxNoMatch flag.
		assertEquals("1 reprompt,2 lanrenor_vxmlLog maxNoMatch", catches(nomatch));

		VEvent unlimited = new NoMatchPrompt(new Data("<setting name='max_nomatch_count'>0</setting>"), "nomatch_audio_group",
			"max_nomatch_count", "/Server", 3).getEvent();
		// A maximum of 0 gives only the reprompt catch and no submit.
		assertEquals("1 reprompt", catches(unlimited));

		VEvent counted = new NoInputPromptWithCounters(new Data(""), "confirm_noinput_audio_group", "confirm_max_noinput_count",
			"/Server", 1).getEvent();
		// Without a setting the maximum catch sits at count 1, and its namelist also carries both
		// confirm counters.
		assertEquals("1 lanrenor_vxmlLog maxNoInput confirm_noinput_count confirm_nomatch_count", catches(counted));
		// The counter is raised with an assign of "itself + 1".
		assertEquals("confirm_noinput_count + 1", xpath(counted, "//assign[@name='confirm_noinput_count']/@expr"));
	}

	@Test
	void nBestHypothesesBecomeElementDataWithLeadingCommas() throws Exception
	{
		Data md = new Data("");
		StringBuffer created = new StringBuffer("value");
		// Entries are separated by |||, and the fields within them by ^^^ as confidence,
		// utterance, input mode, interpretation. "broken" is skipped, so the second valid entry is
		// numbered 2 and nbestLength is 2.
		VoiceElementUtil.parseAndLogCompleteNBestStr("|||0.9^^^one two^^^voice^^^12|||broken|||0.5^^^on too^^^voice^^^2", md, created,
			false);

		// Each name is appended with a leading comma after the existing "value".
		assertEquals("value,nbestConfidence1,nbestUtterance1,nbestInputmode1,nbestInterpretation1,nbestUtterance1_secureLogging,"
			+ "nbestInterpretation1_secureLogging,nbestConfidence2,nbestUtterance2,nbestInputmode2,nbestInterpretation2,"
			+ "nbestUtterance2_secureLogging,nbestInterpretation2_secureLogging,nbestLength", created.toString());
		// The _secureLogging copy holds the mask "*****" instead of the utterance.
		assertEquals("2 on too ***** 0.5", md.data.get("nbestLength") + " " + md.data.get("nbestUtterance2") + " "
			+ md.data.get("nbestUtterance2_secureLogging") + " " + md.data.get("nbestConfidence2"));
		// Only utterances and interpretations are stored unlogged; confidence and input mode are
		// logged.
		assertEquals(Set.of("nbestUtterance1", "nbestInterpretation1", "nbestUtterance2", "nbestInterpretation2"), md.unlogged);
	}

	@Test
	void priorElementDataNamedInTheListIsRemoved() throws Exception
	{
		Data md = new Data("");
		md.data.putAll(Map.of("a", "1", "b", "2", "c", "3"));
		// Empty items are skipped and spaces are trimmed, so a and b go and c stays.
		VoiceElementUtil.removePriorElementData(md, ",a,, b,");
		assertEquals(Map.of("c", "3"), md.data);
	}

	/**
	 * Each catch: its count, then "reprompt" or the namelist of its submit.
	 */
	private static String catches(VEvent event) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// The number of catches is found by XPath count(), which renders the event again on every
		// check of the loop.
		for (int i = 1; i <= Integer.parseInt(xpath(event, "count(//catch)")); i++)
		{
			String c = "//catch[" + i + "]";
			// A catch with a reprompt child shows "reprompt"; otherwise the namelist of its submit
			// is shown.
			sb.append(i > 1 ? "," : "").append(xpath(event, c + "/@count")).append(' ')
				.append(xpath(event, "count(" + c + "/reprompt)").equals("1") ? "reprompt" : xpath(event, c + "/submit/@namelist"));
		}
		return sb.toString();
	}

	private static String xpath(VEvent event, String expr) throws Exception
	{
		VXmlWriter out = new VXmlWriter("UTF-8");
		// The field wrapper gives the output a single root, since an event can write several catch
		// elements.
		out.start("field");
		event.write(out);
		out.end();
		return XPathFactory.newInstance().newXPath().evaluate(expr, parse(out.toString()));
	}

	private static org.w3c.dom.Document parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
