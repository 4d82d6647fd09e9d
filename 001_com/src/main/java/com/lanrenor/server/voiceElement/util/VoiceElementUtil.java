package com.lanrenor.server.voiceElement.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.xml.VoiceElementConfig;

/**
 * What the voice elements share to build their pages and keep their element data.
 * <p>
 * The interaction log: each page declares the variable {@code lanrenor_vxmlLog}, the actions
 * built here append readable entries to it ("audio_group=initial_audio_group; ", "utterance=…,
 * inputmode=…, value=…, confidence=…; "), and every submit posts it to the controller, which
 * writes it to the activity log.
 */
public final class VoiceElementUtil
{
	/**
	 * Must match the name the submits post; MiscVoiceElementUtil writes "lanrenor_vxmlLog"
	 * literally.
	 */
	private static final String LOG = "lanrenor_vxmlLog";

	/**
	 * What secure logging logs in place of a value.
	 */
	public static final String MASK = "*****";

	private VoiceElementUtil()
	{
	}

	/**
	 * Sets the page's confidence level to the value, or to the default when the value is blank.
	 * DTMF-only input has no confidence level, so it gets none.
	 *
	 * @param inputMode 1 DTMF, 2 voice, 3 both
	 */
	public static void addConfidenceProperty(VMain vxml, int inputMode, String value, String defaultValue)
	{
		// Only 1 means DTMF. 2, 3 and any other number map to "both", which takes a confidence
		// level.
		addConfidenceProperty(vxml, inputMode == 1 ? "dtmf" : "both", value, defaultValue);
	}

	/**
	 * As {@link #addConfidenceProperty(VMain, int, String, String)}, with the input mode in the
	 * words of the settings: "dtmf" (no confidence level), anything else (voice, both, asr,
	 * null) takes one.
	 */
	public static void addConfidenceProperty(VMain vxml, String inputMode, String value, String defaultValue)
	{
		// The test ignores case, so "DTMF" also skips. A value " 0.6 " is written as "0.6"; a null
		// or blank value takes the default.
		if (!"dtmf".equalsIgnoreCase(inputMode))
		{
			vxml.getProperties().add("confidencelevel", value == null || value.isBlank() ? defaultValue : value.trim());
		}
	}

	/**
	 * Declares the event counters that the prompts with counters increment and the pages submit,
	 * for the capture field and for the confirm field, all starting at 0.
	 */
	public static void declareCollectionNomatchNoInputVariables(VMain vxml)
	{
		// The counting catches read and increment these variables, so each page that uses them
		// must declare all four.
		for (String name : new String[] { "noinput_count", "nomatch_count", "confirm_noinput_count", "confirm_nomatch_count" })
		{
			vxml.add(name, "0", false);
		}
	}

	/**
	 * A new action that logs that the audio group was played; callers add to it.
	 */
	public static VAction getAudioGroupInteractionAssignment(String audioGroupName, VPreference pref) throws VException
	{
		// The group name is quoted as an ECMAScript string literal, so the log gets the text
		// "audio_group=name; ".
		return log(pref, VXmlWriter.quote("audio_group=" + audioGroupName + "; "));
	}

	/**
	 * The block that logs, once per entry into the form, that the initial audio group of the
	 * field was played; it goes before the field.
	 *
	 * @param unused always null in the callers
	 * @param fieldName the field the initial audio belongs to
	 */
	public static VBlock getInitialAudioGroupLogBlock(VPreference pref, Object unused, String audioGroupName, String fieldName)
		throws VException
	{
		VBlock block = VBlock.getNew(pref);
		// fieldName and the unused argument play no part. Placed before the field, the block runs
		// once per entry into the form.
		block.add(getAudioGroupInteractionAssignment(audioGroupName, pref));
		return block;
	}

	/**
	 * A new action that logs what the caller said or keyed; the arguments are ECMAScript
	 * expressions, such as {@code f$.utterance}.
	 */
	public static VAction getUtteranceInteractionAssignment(String utterance, String inputmode, String value, String confidence,
		VPreference pref) throws VException
	{
		return getUtteranceInteractionAssignment(utterance, inputmode, value, confidence, pref, false);
	}

	/**
	 * As the five-argument form; with secure logging the utterance and value are masked.
	 */
	public static VAction getUtteranceInteractionAssignment(String utterance, String inputmode, String value, String confidence,
		VPreference pref, boolean secureLogging) throws VException
	{
		// The arguments go in unquoted as ECMAScript expressions; only the mask is a literal. With
		// f$.utterance the log part reads 'utterance=' + f$.utterance + ', inputmode=' + ...
		String mask = VXmlWriter.quote(MASK);
		return log(pref, "'utterance=' + " + (secureLogging ? mask : utterance) + " + ', inputmode=' + " + inputmode
			+ " + ', value=' + " + (secureLogging ? mask : value) + " + ', confidence=' + " + confidence + " + '; '");
	}

	/**
	 * The same as {@link #getUtteranceInteractionAssignment(String, String, String, String, VPreference, boolean)}.
	 */
	public static VAction getUtteranceInteraction(String utterance, String inputmode, String value, String confidence,
		VPreference pref, boolean secureLogging) throws VException
	{
		return getUtteranceInteractionAssignment(utterance, inputmode, value, confidence, pref, secureLogging);
	}

	/**
	 * Stores the n-best results of {@code completeNBestStr} (see
	 * {@link com.lanrenor.server.voiceElement.MiscVoiceElementUtil#getNBestScript(String)}) as
	 * element data: for hypothesis i from 1, nbestConfidence<i>, nbestUtterance<i>,
	 * nbestInputmode<i> and nbestInterpretation<i>, then nbestLength. A hypothesis without its
	 * four parts is left out.
	 *
	 * @param created every name set is appended to it, each after a comma
	 * @param logValues false keeps the utterance and interpretation out of the log, and logs a
	 *            masked copy (name_secureLogging) of each instead
	 */
	public static void parseAndLogCompleteNBestStr(String nbest, VoiceElementData md, StringBuffer created, boolean logValues)
		throws ElementException
	{
		int i = 0;
		// The script begins each hypothesis with '|||', so the first piece holds whatever came
		// before. It is dropped by the four-part test.
		for (String hypothesis : nbest.split("\\|\\|\\|"))
		{
			// Limit -1 keeps empty trailing parts, so "0.8^^^yes^^^voice^^^" still has four parts,
			// with an empty interpretation.
			String[] parts = hypothesis.split("\\^\\^\\^", -1);
			if (parts.length != 4)
			{
				continue;
			}
			// Counts kept hypotheses only, so the numbering runs 1 to n without gaps and
			// nbestLength is n.
			i++;
			set(md, created, "nbestConfidence" + i, parts[0], 2, true);
			set(md, created, "nbestUtterance" + i, parts[1], 0, logValues);
			set(md, created, "nbestInputmode" + i, parts[2], 0, true);
			set(md, created, "nbestInterpretation" + i, parts[3], 0, logValues);
			// The real values are still stored, only unlogged. The masked copies go under their
			// own names.
			if (!logValues)
			{
				set(md, created, "nbestUtterance" + i + "_secureLogging", MASK, 0, true);
				set(md, created, "nbestInterpretation" + i + "_secureLogging", MASK, 0, true);
			}
		}
		set(md, created, "nbestLength", Integer.toString(i), 1, true);
	}

	/**
	 * Keeps the list of element data names the element created, unlogged, as
	 * element_data_created, so that a later visit can remove them.
	 */
	public static void setElementDataCreatedAsElementData(CharSequence created, VoiceElementData md) throws ElementException
	{
		// The list begins with a comma, e.g. ",nbestConfidence1,nbestUtterance1".
		// removePriorElementData skips the empty first name.
		md.setElementData("element_data_created", created.toString(), 0, false);
	}

	/**
	 * Removes the element data of the current element named in the comma-separated list; a name
	 * that cannot be removed is left.
	 */
	public static void removePriorElementData(VoiceElementData md, String names)
	{
		// Blank names are skipped, so a leading or doubled comma is harmless. Names are trimmed
		// before removal.
		for (String name : names.split(","))
		{
			try
			{
				if (!name.isBlank())
				{
					md.setElementData(name.trim(), null);
				}
			}
			catch (ElementException e)
			{
				// the item stays; the next visit sets it again
			}
		}
	}

	/**
	 * The disconfirmed audio for that disconfirm count: the group of the highest configured count
	 * up to it; null when there is none.
	 */
	public static VAudio getDisconfirmAud(VoiceElementData md, VoiceElementConfig config, int disconfirmCount) throws VException
	{
		// Disconfirm count 2 with groups at 1 and 3 plays group 1. With no group at or below the
		// count, the result is null.
		VoiceElementConfig.AudioGroup group = audioGroupFor(config, "disconfirmed_audio_group", disconfirmCount);
		return group == null ? null : group.constructAudio(md);
	}

	/**
	 * Adds a form that plays the audio and then runs the action (which submits that the maximum
	 * of disconfirmations was reached).
	 */
	public static void playMaxDisconfirmAud(VMain vxml, VoiceElementData md, int inputMode, VAudio aud, VAction next)
	{
		// The form's name is "start". inputMode plays no part.
		VForm form = VForm.getNew(md.getPreference(), "start");
		VBlock block = VBlock.getNew(md.getPreference());
		// The audio comes first, so the caller hears it before the action submits.
		block.add(aud);
		block.add(next);
		form.add(block);
		vxml.add(form);
	}

	/**
	 * Adds to the form the block named blockName, the target of jumps: it plays the group with
	 * the group's barge-in, then runs the log action and the next action.
	 */
	public static void addBargeinableAudioGroup(VoiceElementData md, VPreference pref, VoiceElementConfig.AudioGroup group, VForm form,
		VAction logAssign, VAction next, String blockName) throws VException
	{
		VBlock block = VBlock.getNew(pref, blockName);
		// The order is audio, then log, then next, so next runs last in the block.
		block.add(group.constructAudio(md));
		block.add(logAssign);
		block.add(next);
		form.add(block);
	}

	/**
	 * The group that plays at an event count, as VoiceXML picks catches: the one of the highest
	 * configured count up to it; null when there is none.
	 */
	static VoiceElementConfig.AudioGroup audioGroupFor(VoiceElementConfig config, String name, int count)
	{
		VoiceElementConfig.AudioGroup found = null;
		for (VoiceElementConfig.AudioGroup group : config.getAudioGroupList(name))
		{
			// Keeps the last group at or below the count, which relies on ascending order. Count 5
			// with groups at 1, 2 and 4 gives 4.
			if (group.getAudioGroupCount() <= count)
			{
				found = group;
			}
		}
		return found;
	}

	/**
	 * A new action that appends the value of the expression to the interaction log.
	 */
	private static VAction log(VPreference pref, String expr) throws VException
	{
		// Appends and never resets, so expr must be an ECMAScript expression that yields the text
		// to add.
		return VAction.getNew(pref, VAction.ASSIGN, LOG, LOG + " + " + expr, false);
	}

	private static void set(VoiceElementData md, StringBuffer created, String name, String value, int type, boolean log)
		throws ElementException
	{
		md.setElementData(name, value, type, log);
		// The data is set before its name is recorded, so a failing set leaves the list unchanged.
		// Each name gets a comma before it, giving ",a,b".
		created.append(',').append(name);
	}
}
