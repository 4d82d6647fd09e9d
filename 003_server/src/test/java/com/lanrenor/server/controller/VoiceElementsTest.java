/*
 * Checks one application per voice element family. Each application is written by app before the
 * server starts and is then driven with call, which starts a call by GET, and post, which sends
 * the next form in the same browser session. Every exit of X leads to an audio element named after
 * that exit, which speaks the exit name and X's value, confirm_value and result. That way
 * assertSaid checks the exit taken and the stored data from one prompt.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One call per voice element family through the Controller. In each application the element X
 * is under test; each exit it takes leads to an audio element that says the exit and X's data.
 */
class VoiceElementsTest extends CallTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestHome.copy(home);
		// The digits must number exactly four, and a second disconfirmation leads to the
		// max_disconfirmed exit.
		app("DigitsWC", "digit.MBasicDigitWithConfirm", set("min_digit", "4") + set("max_digit", "4") + set("max_disconfirmed_count", "2")
				+ audio("digits_initial", "Digits?") + audio("confirm_initial", "Right?") + audio("disconfirmed", "Sorry."), "done", "max_disconfirmed");
		app("Number", "number.MBasicNumber", audio("initial", "Number?"), "done");
		app("Currency", "currency.MBasicCurrency", audio("initial", "Amount?"), "done");
		// The class comes from the type name, so Phone gives phone.MBasicPhone, asked with the
		// collect_initial audio.
		for (String type : new String[] { "Date", "Phone", "Time" })
			app(type, type.toLowerCase() + ".MBasic" + type, audio("collect_initial", type + "?"), "done");
		app("Form", "form.MFoundationForm", set("dtmf_keypress", "1[one]") + audio("initial", "Press one."), "done");
		// NoGrammar is Form without dtmf_keypress, to check the failure when no grammar setting
		// exists.
		app("NoGrammar", "form.MFoundationForm", audio("initial", "Press one."), "done");
		StringBuilder options = new StringBuilder(audio("initial", "Pick."));
		// Option k has key k % 10 and value vk, so option 10 gets key 0 and value v10; only
		// option10 is given an exit.
		for (int k = 1; k <= 10; k++)
			options.append(set("option" + k + "_dtmf", String.valueOf(k % 10))).append(set("option" + k + "_value", "v" + k));
		app("Menu", "menu.MFoundation10OptionMenu", options.toString(), "option10");
		app("YesNo", "menu.MYesNoMenu", audio("initial", "Yes or no?"), "yes", "no");
		app("Transfer", "transfer.MTransfer", set("transfer_destination", "5551234"), "done", "busy", "noanswer", "phone_error");
		app("Audio", "audio.MAudio", audio("initial", "Hello {Data.Session.caller}."), "done");
		// NoAudio has no audio group at all, to check the error for a missing initial audio.
		app("NoAudio", "audio.MAudio", "", "done");
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void digitsWithConfirmReasksOnNoAndEndsOnYesOrAtTheDisconfirmLimit() throws Exception
	{
		assertTrue(call("DigitsWC").contains("<field name=\"digit_capture_fld\""));
		assertTrue(post("digit_capture_fld=1234&digit_confidence=0.9").contains("<field name=\"digit_confirm_fld\""));
		// A no plays the disconfirmed audio and asks for the digits again, both on one page.
		String again = post("digit_confirm_fld=false");
		assertTrue(again.contains("Sorry.") && again.contains("<field name=\"digit_capture_fld\""), again);
		post("digit_capture_fld=5678");
		assertSaid(post("digit_confirm_fld=true"), "done value=5678 confirm=true");

		// In this new call the second no already hits the limit of two, so the no counted in the
		// call above does not carry over.
		call("DigitsWC");
		post("digit_capture_fld=1234");
		post("digit_confirm_fld=false");
		post("digit_capture_fld=5678");
		// the second no plays the disconfirmed audio, whose submit carries the limit
		assertTrue(post("digit_confirm_fld=false").contains("maxDisconfirmed"));
		// The element leaves by max_disconfirmed, with the last digits 5678 as value and false as
		// confirm_value.
		assertSaid(post("maxDisconfirmed=true"), "max_disconfirmed value=5678 confirm=false");
	}

	@Test
	void numberAndCurrencyStoreTheValueAsTheirParsingGivesIt() throws Exception
	{
		assertTrue(call("Number").contains("type=\"number\""));
		// The trailing space in the expected text marks the end of the value, so 42.5 must be
		// stored as is and not as 42.50.
		assertSaid(post("number_capture_fld=42.5&confidence=0.9"), "done value=42.5 ");
		assertTrue(call("Currency").contains("type=\"currency\""));
		// Currency drops the USD prefix and stores two decimals, so USD12.5 becomes 12.50.
		assertSaid(post("currency_capture_fld=USD12.5&confidence=0.9"), "done value=12.50 ");
	}

	@Test
	void datePhoneAndTimeAskWithTheirBuiltInTypeAndStoreThePostedValue() throws Exception
	{
		for (String type : new String[] { "Date", "Phone", "Time" })
		{
			String field = type.toLowerCase() + "CollectField";
			String page = call(type);
			assertTrue(page.contains("<field name=\"" + field + "\" type=\"" + type.toLowerCase() + "\""), page);
			// The same 0930 is posted to all three types and stored unchanged.
			assertSaid(post(field + "=0930&confidence=0.9"), "done value=0930 ");
		}
	}

	@Test
	void formTakesItsGrammarFromTheSettingsAndFailsWithoutOne() throws Exception
	{
		String page = call("Form");
		// The setting 1[one] becomes a grammar item for key 1 whose tag sets foundation_fld to
		// one.
		assertTrue(page.contains("<item>1<tag>out.foundation_fld = 'one';</tag></item>"), page);
		assertSaid(post("foundation_fld=one&confidence=0.9"), "done value=one ");

		TestHome.Answer error = TestHome.send(browser, tomcat, "?application=NoGrammar", null);
		assertEquals(500, error.status);
		assertTrue(error.body.contains("At least one grammar setting should be configured for X"), error.body);
	}

	@Test
	void menusTakeTheExitOfTheOptionChosen() throws Exception
	{
		// on the 10-option menu key 0 is option 10
		assertTrue(call("Menu").contains("<option dtmf=\"0\" value=\"v10\"/>"));
		assertSaid(post("choice_fld=v10&confidence=0.9"), "option10 value=v10 ");
		call("YesNo");
		assertSaid(post("yesNo_fld=true&confidence=0.9"), "yes value=yes ");
		call("YesNo");
		assertSaid(post("yesNo_fld=false&confidence=0.9"), "no value=no ");
	}

	@Test
	void transferTakesTheExitOfItsResult() throws Exception
	{
		// the posted parameter, its value, and the exit it leads to
		String[][] results = { { "Mtransfer", "busy", "busy" }, { "Mtransfer", "noanswer", "noanswer" }, { "Mtransfer", "far_end_disconnect", "done" },
				{ "error_var", "error.connection.noroute", "phone_error" } };
		for (String[] result : results)
		{
			assertTrue(call("Transfer").contains("<transfer name=\"Mtransfer\" dest=\"tel:5551234\""));
			// Only result holds data here, the posted value, while value and confirm_value stay
			// empty.
			assertSaid(post(result[0] + "=" + result[1]), result[2] + " value= confirm= result=" + result[1]);
		}
	}

	@Test
	void audioSaysSessionDataAndNeedsItsInitialAudio() throws Exception
	{
		assertTrue(TestHome.send(browser, tomcat, "?application=Audio&caller=Ann", null).body.contains(">Hello Ann.<"));
		TestHome.Answer error = TestHome.send(browser, tomcat, "?application=NoAudio", null);
		assertEquals(500, error.status);
		assertTrue(error.body.contains("message=\"The element X failed: An initial_audio_group is required for X.\""), error.body);
	}

	private static void app(String name, String type, String inner, String... exits) throws Exception
	{
		// Every application starts at X; the exits are added to X, and their audio elements are
		// collected in next, which is appended after X closes.
		StringBuilder xml = new StringBuilder("<application start=\"X\"><element name=\"X\" class=\"com.lanrenor.server.voiceElement." + type + "\">" + inner);
		StringBuilder next = new StringBuilder();
		for (String exit : exits)
		{
			xml.append("<exit state=\"" + exit + "\" next=\"" + exit + "\"/>");
			next.append("<element name=\"" + exit + "\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
					+ audio("initial", exit + " value={Data.Element.X.value} confirm={Data.Element.X.confirm_value} result={Data.Element.X.result}")
					+ "<exit state=\"done\"/></element>");
		}
		TestHome.app(home, name, xml + "</element>" + next + "</application>");
	}

	private static String set(String name, String value)
	{
		return "<setting name=\"" + name + "\">" + value + "</setting>";
	}

	private static String audio(String group, String tts)
	{
		// The group name gets _audio_group added, so initial gives initial_audio_group.
		return "<audio_group name=\"" + group + "_audio_group\"><audio tts=\"" + tts + "\"/></audio_group>";
	}

	private String call(String application) throws Exception
	{
		return TestHome.send(browser, tomcat, "?application=" + application, null).body;
	}

	private String post(String form) throws Exception
	{
		return TestHome.send(browser, tomcat, "", form).body;
	}

	private static void assertSaid(String page, String text)
	{
		// The prompt must begin with the text, so its first word has to be the exit taken.
		assertTrue(page.contains("<prompt bargein=\"true\">" + text), page);
	}
}
