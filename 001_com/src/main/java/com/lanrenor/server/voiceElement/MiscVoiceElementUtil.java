package com.lanrenor.server.voiceElement;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.call.VTransfer;
import com.lanrenor.core.vfc.form.VMenuField;
import com.lanrenor.core.vfc.util.IfCondition;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The parts of the voice elements' pages that depend on the voice browser. The browser type
 * is the one of {@link VPreference}; this server renders plain VoiceXML 2.1 for every type.
 */
public final class MiscVoiceElementUtil
{
	/**
	 * Appends one "|||confidence^^^utterance^^^inputmode^^^interpretation" to completeNBestStr
	 * per recognition result. An interpretation with slots is written "slot:value+slot:value".
	 */
	private static final String NBEST_SCRIPT = String.join("\n",
		"if (application.lastresult$) {",
		"  for (var i = 0; i < application.lastresult$.length; i++) {",
		"    var r = application.lastresult$[i];",
		"    var v = r.interpretation;",
		"    if (v != null && typeof v == 'object') {",
		"      var s = '';",
		"      for (var k in v) { s = s + (s == '' ? '' : '+') + k + ':' + v[k]; }",
		"      v = s;",
		"    }",
		"    completeNBestStr = completeNBestStr + '|||' + r.confidence + '^^^' + r.utterance + '^^^' + r.inputmode + '^^^' + v;",
		"  }",
		"}");

	/**
	 * Static helpers only; never instantiated.
	 */
	private MiscVoiceElementUtil()
	{
	}

	/**
	 * The script that fills the variable completeNBestStr, which the field's filled actions
	 * declare, from the recognition results; VoiceElementUtil.parseAndLogCompleteNBestStr reads
	 * it back.
	 */
	public static String getNBestScript(String browserType)
	{
		// The browser type is ignored, and every type gets the same VoiceXML 2.1 script. The
		// separators '|||' and '^^^' must match the splits in parseAndLogCompleteNBestStr. An
		// utterance that itself contains '^^^' gives five parts, and that hypothesis is dropped.
		return NBEST_SCRIPT;
	}

	/**
	 * The n-best script of the form element, which writes slot interpretations as
	 * "slot:value+slot:value"; the same as {@link #getNBestScript(String)}.
	 */
	public static String getFormScript(String browserType)
	{
		// This is the very same string as the n-best script, so a change to NBEST_SCRIPT changes
		// both.
		return NBEST_SCRIPT;
	}

	/**
	 * The names the form-with-confirm capture submits besides lanrenor_vxmlLog and its counters,
	 * with a leading space.
	 */
	public static String getFinalActionSubmitNamelistForFormWithConfirm(String browserType)
	{
		// The leading space lets callers append it directly after their own names, e.g.
		// "lanrenor_vxmlLog" + this.
		return " completeNBestStr form_confidence";
	}

	/**
	 * Properties a browser needs on the form element's pages; a VoiceXML 2.1 browser needs none.
	 */
	public static void setBrowserProperties(String browserType, VProperty prop)
	{
	}

	/**
	 * Sets how many recognition results one utterance returns.
	 */
	public static void setFormProperty(String browserType, VProperty prop, String maxnbest)
	{
		// The value is passed on unchecked, so a non-number reaches the page as given.
		prop.add("maxnbest", maxnbest);
	}

	/**
	 * External DTMF grammars are SRGS XML unless their setting names another type.
	 */
	public static void setDefaultMimeTypeForExternalDtmfGrammars(String browserType, VGrammar grammar)
	{
		// Always SRGS XML here, whatever the browser type. Honouring a configured type is the
		// caller's job.
		grammar.setMediaType("application/srgs+xml");
	}

	/**
	 * How a browser finds the slot of the form element's inline grammar; the inline items already
	 * fill their slot, so a VoiceXML 2.1 browser needs nothing more.
	 */
	public static void setFoundationFormBuiltInFieldSlot(String browserType, VGrammar grammar, String slot)
	{
	}

	/**
	 * The menu's filled actions: log the choice, then submit it with its confidence.
	 */
	public static VAction setFoundationMenuAndAction(VMenuField menu, VPreference pref, String submitURL) throws VException
	{
		// The form item name is the base of the VoiceXML shadow variables name$.utterance,
		// name$.inputmode and name$.confidence.
		String name = menu.getCompleteFormItemName();
		VAction action = VoiceElementUtil.getUtteranceInteractionAssignment(name + "$.utterance", name + "$.inputmode", name,
			name + "$.confidence", pref);
		// The log action comes first, so the choice is logged before the submit. The confidence is
		// copied into a plain variable so that the namelist can post it by that name.
		action.add(VAction.VAR, "confidence", name + "$.confidence", false);
		action.add(submitURL, "lanrenor_vxmlLog confidence");
		return action;
	}

	/**
	 * True when the boolean confirm field holds the given answer, "true" or "false".
	 */
	public static IfCondition getConfirmIfCondition(VPreference pref, String fieldName, String answer) throws VException
	{
		// pref plays no part. The condition depends only on the field name and the answer string.
		return new IfCondition(fieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, answer, false);
	}

	/**
	 * Throws nomatch when the field holds "." or nothing, and otherwise submits.
	 */
	public static VIfGroup getCheckValueIfGroup(VPreference pref, String fieldName, VAction throwNomatch, VAction submit)
		throws VException
	{
		// A "." or an empty value counts as no answer and throws nomatch, so the field's nomatch
		// catches handle it.
		IfCondition empty = new IfCondition(fieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, ".", true);
		empty.addORCondition(fieldName, IfCondition.EXPRESSION, IfCondition.EQUALS, "", true);
		VIfGroup group = VIfGroup.getNew(pref);
		group.add(empty, throwNomatch);
		// The null condition is added last and acts as the fallback, so the empty test must be
		// added before it.
		group.add(null, submit);
		return group;
	}

	/**
	 * The amount of a currency value: a VoiceXML currency field gives the ISO 4217 code before it
	 * ("USD12.5" is 12.5).
	 */
	public static String getParsedCurrencyValue(String browserType, String value)
	{
		// Keeps only digits, dots and minus signs. "USD12.5" gives "12.5" and "USD-3" gives "-3";
		// a value with no digits gives "", and a null value throws.
		return value.replaceAll("[^0-9.\\-]", "");
	}

	/**
	 * Writes a posted recording, the bytes of the text in ISO-8859-1, to the file of that name in
	 * the folder.
	 *
	 * @return the file's full path
	 */
	public static String getRecordingFile(String browserType, File dir, String name, String data, String elementName)
		throws ElementException
	{
		File file = new File(dir, name);
		try
		{
			// ISO-8859-1 maps each char 0 to 255 to one byte, so a byte-per-char string is written
			// back byte for byte. Chars above 255 become '?'. An existing file of that name is
			// overwritten.
			Files.write(file.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught as well, so a null data or an invalid path also comes out
			// as ElementException with its cause.
			throw new ElementException("The recording of " + elementName + " could not be written to " + file + ": " + e, e);
		}
		return file.getAbsolutePath();
	}

	/**
	 * A transfer to the destination, which gets the tel: or sip: scheme of its type (tel unless
	 * sip) when it has no scheme.
	 */
	public static VTransfer createTransfer(VoiceElementData md, String fieldName, String destination, String destType)
	{
		// Trimmed first, so leading spaces don't hide the scheme. A null destination throws.
		String dest = destination.trim();
		// The scheme test ignores case and keeps tel:, sip: and sips: as given. "1234" with type "
		// SIP " becomes "sip:1234"; with a null or any other type it becomes "tel:1234".
		if (!dest.matches("(?i)(tel|sips?):.*"))
		{
			dest = ("sip".equalsIgnoreCase(destType == null ? null : destType.trim()) ? "sip:" : "tel:") + dest;
		}
		return VTransfer.getNew(md.getPreference(), fieldName, dest);
	}
}
