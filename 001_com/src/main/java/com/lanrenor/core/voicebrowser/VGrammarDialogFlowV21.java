package com.lanrenor.core.voicebrowser;

import com.lanrenor.core.vfc.util.VGrammar;

/**
 * The grammar of the browser's Dialogflow and transcription built-ins
 * ("builtin:speech/nlp@dialogflow", "builtin:speech/transcribe"). It is written like any
 * other {@link VGrammar}: the built-in's URL is its voice source.
 */
public class VGrammarDialogFlowV21 extends VGrammar
{
	/**
	 * Adds no state; callers set the built-in's URL as the voice source.
	 */
	public VGrammarDialogFlowV21()
	{
	}
}
