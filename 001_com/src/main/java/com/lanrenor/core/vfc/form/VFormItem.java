package com.lanrenor.core.vfc.form;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VIfGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * What the input items (field, menu field, record, transfer) share: a name, counted prompts,
 * catches, and the actions of their {@code <filled>}. While its catches and filled actions are
 * written, the item's name is the one submits add to their namelist, unless the item does not
 * submit itself.
 */
public abstract class VFormItem
{
	/** Input mode: DTMF only. */
	public static final int DTMF = 1;
	/** Input mode: voice only. */
	public static final int VOICE = 2;
	/** Input mode: DTMF and voice. */
	public static final int DTMF_AND_VOICE = 3;

	protected String name;
	/**
	 * Read when the body is written; false makes the submits inside the item add nothing for it.
	 */
	protected boolean submitThis = true;
	/**
	 * Sorted by count, so prompts are written in ascending count whatever order they were set in.
	 * A count of 0 or less is written with no count attribute.
	 */
	private final TreeMap<Integer, VAudio> prompts = new TreeMap<>();
	private final List<VEvent> events = new ArrayList<>();
	protected final List<Consumer<VXmlWriter>> filled = new ArrayList<>();

	protected VFormItem(String name)
	{
		this.name = name;
	}

	/**
	 * The item's name in the page: its name as given, since this server has no unique
	 * form-item name format. It is the variable that holds the input.
	 */
	public String getCompleteFormItemName()
	{
		return name;
	}

	/**
	 * Sets the prompt played on the given visit count of the item; null removes it.
	 */
	public void setPromptCount(int count, VAudio audio)
	{
		if (audio == null)
		{
			prompts.remove(count);
		}
		else
		{
			prompts.put(count, audio);
		}
	}

	public void add(VEvent event)
	{
		events.add(event);
	}

	public void add(VAction action)
	{
		filled.add(action::write);
	}

	public void add(VIfGroup group)
	{
		filled.add(group::write);
	}

	public abstract void write(VXmlWriter out);

	/**
	 * Writes the prompts, the catches and the filled actions.
	 */
	protected void writeBody(VXmlWriter out)
	{
		// Prompts are written before the item name is set, so they fall outside the submit
		// context.
		prompts.forEach((count, audio) -> audio.write(out, count));
		// The outer item is put back after the body, so nested items leave the writer as they
		// found it.
		String outer = out.setItem(submitThis ? name : null);
		events.forEach(e -> e.write(out));
		if (!filled.isEmpty())
		{
			// An item with no filled actions writes no filled element.
			out.start("filled");
			filled.forEach(item -> item.accept(out));
			out.end();
		}
		out.setItem(outer);
	}

	/**
	 * Writes an "inputmodes" property for a single-mode item; both modes need none.
	 */
	protected static void writeInputModes(VXmlWriter out, int mode)
	{
		if (mode != DTMF_AND_VOICE)
		{
			out.start("property").attr("name", "inputmodes").attr("value", mode == DTMF ? "dtmf" : "voice").end();
		}
	}

	protected static int checkMode(int mode) throws VException
	{
		// Only 1 to 3 are valid; 3 means both modes and writes no inputmodes property.
		if (mode < DTMF || mode > DTMF_AND_VOICE)
		{
			throw new VException("Unknown input mode " + mode);
		}
		return mode;
	}
}
