package com.lanrenor.core.vfc.audio;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The audio of one {@code <prompt>}: text to speak, audio files and audio expressions, played
 * in the order added. Empty audio writes nothing.
 */
public class VAudio
{
	/** Kind of {@link #add(String, int)}: the string is an ECMAScript expression naming audio. */
	public static final int EXPRESSION = 2;

	/**
	 * Each item writes itself at write time, using the values it captured when it was added.
	 */
	private final List<Consumer<VXmlWriter>> items = new ArrayList<>();
	private Boolean bargein;

	private VAudio()
	{
	}

	public static VAudio getNew(VPreference pref)
	{
		return new VAudio();
	}

	/**
	 * New audio that starts with the items of the given audio (may be null).
	 */
	public static VAudio getNew(VPreference pref, VAudio initial)
	{
		// Only the items come from the initial audio, not its bargein setting.
		VAudio a = new VAudio();
		a.add(initial);
		return a;
	}

	/**
	 * Appends the items of the other audio to this one; null adds nothing.
	 */
	public void add(VAudio other)
	{
		if (other != null)
		{
			// Copies the other audio's items as they are now; items added to it later do not
			// appear here.
			items.addAll(other.items);
		}
	}

	/**
	 * Appends audio named by an ECMAScript expression, such as a recording's variable.
	 */
	public void add(String expr, int kind) throws VException
	{
		if (kind != EXPRESSION)
		{
			throw new VException("Unknown audio kind " + kind);
		}
		// A null expression writes an audio element with no expr attribute.
		items.add(out -> out.start("audio").attr("expr", expr).end());
	}

	/**
	 * Appends an audio file with its text as the fallback, or the text alone to be spoken when
	 * there is no file; blank values add nothing. The second, fourth and fifth arguments have
	 * no use in this server (the callers pass null, null and false); anything else is refused.
	 */
	public void add(String src, Object unused1, String text, Object unused2, boolean unused3) throws VException
	{
		if (unused1 != null || unused2 != null || unused3)
		{
			throw new VException("Unsupported audio arguments");
		}
		if (src != null && !src.isBlank())
		{
			// The text becomes the content of the audio element, so the browser has something to
			// speak if it cannot play the file.
			items.add(out -> out.start("audio").attr("src", src).text(text).end());
		}
		else if (text != null && !text.isBlank())
		{
			items.add(out -> out.text(text));
		}
	}

	/**
	 * Whether the caller can interrupt the prompt; left to the browser unless set.
	 */
	public void setBargein(boolean bargein)
	{
		this.bargein = bargein;
	}

	public void write(VXmlWriter out)
	{
		write(out, 0);
	}

	/**
	 * Writes the prompt; a count above 0 plays it on that visit count of its item.
	 */
	public void write(VXmlWriter out, int count)
	{
		if (!items.isEmpty())
		{
			// A null bargein, or a count of 0 or less, leaves that attribute out. Empty audio
			// writes no prompt, even when bargein is set.
			out.start("prompt").attr("bargein", bargein).attr("count", count > 0 ? count : null);
			items.forEach(item -> item.accept(out));
			out.end();
		}
	}
}
