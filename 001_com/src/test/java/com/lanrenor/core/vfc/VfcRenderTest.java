/*
 * Each test builds VFC objects on a VMain and a VForm with id "start", then calls render. Render
 * adds the form to the document, turns it into text with toString and parses that text into a DOM.
 * The xpath helper queries the last parsed document, so it is only meaningful after render. The
 * assertions therefore check the XML text that is produced, not the state of the objects.
 */
package com.lanrenor.core.vfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.audio.VRecord;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class VfcRenderTest
{
	private static final VPreference PREF = new VPreference(VPreference.DEFAULT_BROWSER_TYPE);

	/**
	 * JUnit Jupiter creates a new test instance for each test method by default, so every test
	 * starts with an empty vxml and form.
	 */
	private final VMain vxml = VMain.getNew(PREF);
	private final VForm form = VForm.getNew(PREF, "start");
	/**
	 * Null until render runs, so xpath called before render has no document to read.
	 */
	private Document doc;

	@Test
	void rendersACollectPage() throws Exception
	{
		vxml.setLanguage("en-US");
		VBlock block = VBlock.getNew(PREF);
		VAudio hello = VAudio.getNew(PREF);
		// The ampersand and angle brackets must be escaped in the output, or parsing in render
		// would fail; the assertion reads the text back unchanged.
		hello.add("", null, "Fish & <chips>", null, false);
		block.add(hello);
		form.add(block);
		VBuiltInField field = VBuiltInField.getNew(PREF, VBuiltInField.NUMBER, "num", VBuiltInField.DTMF);
		form.add(field);
		// The same VAudio serves again as the field's prompt, with count=1 written on that prompt.
		field.setPromptCount(1, hello);
		// The last argument false writes "num$.confidence" as an expression, without quotes.
		VAction done = VAction.getNew(PREF, VAction.VAR, "confidence", "num$.confidence", false);
		// The ampersand in the URL has to be escaped inside the next attribute; the assertion at
		// the end shows it comes back intact.
		done.add("http://host/Server?a=1&b=2", "lanrenor_vxmlLog confidence");
		field.add(done);
		render();

		assertEquals("2.1", xpath("/vxml/@version"));
		assertEquals("en-US", xpath("/vxml/@*[name()='xml:lang']"));
		assertEquals("Fish & <chips>", xpath("/vxml/form[@id='start']/block/prompt"));
		assertEquals("number", xpath("/vxml/form/field[@name='num']/@type"));
		assertEquals("dtmf", xpath("/vxml/form/field/property[@name='inputmodes']/@value"));
		assertEquals("1", xpath("/vxml/form/field/prompt/@count"));
		assertEquals("num$.confidence", xpath("/vxml/form/field/filled/var[@name='confidence']/@expr"));
		assertEquals("http://host/Server?a=1&b=2", xpath("/vxml/form/field/filled/submit/@next"));
	}

	@Test
	void repeatedPropertiesAndVariablesKeepTheirPlaceAndTakeTheLastValue() throws Exception
	{
		// NOINPUT_TIMEOUT is written under the name "timeout", as the assertion below shows.
		vxml.getProperties().add(VProperty.NOINPUT_TIMEOUT, "5s");
		vxml.getProperties().add("confidencelevel", "0.4");
		// The repeated property keeps its first position, ahead of confidencelevel, and takes the
		// last value, 7s.
		vxml.getProperties().add(VProperty.NOINPUT_TIMEOUT, "7s");
		vxml.add("utterance_filename", "", true);
		// The second add replaces the first, so one var remains; the flag true quotes the value as
		// the string literal 'x'.
		vxml.add("utterance_filename", "x", true);
		render();

		assertEquals("timeout=7s confidencelevel=0.4",
			xpath("concat(/vxml/property[1]/@name, '=', /vxml/property[1]/@value, ' ',"
				+ " /vxml/property[2]/@name, '=', /vxml/property[2]/@value)"));
		assertEquals("1 'x'", xpath("concat(count(/vxml/var), ' ', /vxml/var/@expr)"));
	}

	@Test
	void submitsSendTheirItemUnlessItOptsOut() throws Exception
	{
		// Extra spaces and the newline in the namelist collapse into single spaces between names.
		VAction submit = VAction.getNew(PREF, "u", " lanrenor_vxmlLog \n  confidence ");
		VBuiltInField field = VBuiltInField.getNew(PREF, VBuiltInField.BOOLEAN, "yn", VBuiltInField.DTMF_AND_VOICE);
		field.add(submit);
		VEvent hangup = VEvent.getNew(PREF, "telephone.disconnect.hangup");
		// The field's submit object is reused as the count-1 action of the hangup handler.
		hangup.addCount(1, submit);
		field.add(hangup);
		// The same handler is also added at document level; there no item name is appended, so its
		// namelist has only the two names.
		vxml.add(hangup);
		VRecord record = VRecord.getNew(PREF, "VRecord", 10, "audio/wav", true, true);
		// With setSubmitThis(false) the record's name is not appended again; the namelist is just
		// the explicit "VRecord duration" plus hungUp.
		record.setSubmitThis(false);
		VAction audio = VAction.getNew(PREF, "u", "VRecord duration");
		audio.setEncoding("multipart/form-data");
		audio.addSubmitArgument("hungUp");
		record.add(audio);
		form.add(field);
		form.add(record);
		render();

		assertEquals("lanrenor_vxmlLog confidence yn", xpath("/vxml/form/field/filled/submit/@namelist"));
		assertEquals("lanrenor_vxmlLog confidence yn", xpath("/vxml/form/field/catch/submit/@namelist"));
		assertEquals("lanrenor_vxmlLog confidence", xpath("/vxml/catch/submit/@namelist"));
		assertEquals("VRecord duration hungUp multipart/form-data",
			xpath("concat(//record/filled/submit/@namelist, ' ', //record/filled/submit/@enctype)"));
	}

	@Test
	void quotedValuesAreStringLiteralsAndOthersExpressions() throws Exception
	{
		VBlock block = VBlock.getNew(PREF);
		// With true, "it's" becomes a string literal with its quote escaped: 'it\'s'.
		VAction action = VAction.getNew(PREF, VAction.VAR, "a", "it's", true);
		action.add(VAction.ASSIGN, "b", "f$.confidence", false);
		block.add(action);
		form.add(block);
		render();

		assertEquals("'it\\'s'", xpath("//var[@name='a']/@expr"));
		assertEquals("f$.confidence", xpath("//assign[@name='b']/@expr"));
	}

	@Test
	void eventHandlersGoByCountAndRepromptUnlessTurnedOff() throws Exception
	{
		VEvent nomatch = VEvent.getNew(PREF, "nomatch");
		// addCount(2) without an action gives a count-2 catch that reprompts.
		nomatch.addCount(2);
		nomatch.addCount(1, VAction.getNew(PREF, VAction.CLEAR));
		// Turning off the reprompt at count 1 leaves clear as that catch's only child, so both
		// catches hold one child each, two in all.
		nomatch.setReprompt(1, false);
		vxml.add(nomatch);
		render();

		// The largest count added is 2, and no handler exists for count 0.
		assertEquals(2, nomatch.getMaxCount());
		assertFalse(nomatch.containsCount(0));
		assertEquals("1:clear 2:reprompt", xpath("concat(/vxml/catch[1]/@count, ':', name(/vxml/catch[1]/*),"
			+ " ' ', /vxml/catch[2]/@count, ':', name(/vxml/catch[2]/*))"));
		assertEquals("2", xpath("count(//catch/*)"));
	}

	private void render() throws Exception
	{
		// The form is added last, so everything the test put into it earlier is written with it.
		vxml.add(form);
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(vxml.toString())));
	}

	private String xpath(String expression) throws Exception
	{
		// evaluate returns the string value: an attribute's text, a number such as "1" for
		// count(), or an empty string when no node matches.
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}
}
