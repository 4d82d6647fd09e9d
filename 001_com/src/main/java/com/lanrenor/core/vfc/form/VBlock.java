package com.lanrenor.core.vfc.form;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.util.VAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A {@code <block>}: prompts and actions run once, in the order added.
 */
public class VBlock
{
	private final String name;
	private final List<Consumer<VXmlWriter>> items = new ArrayList<>();

	private VBlock(String name)
	{
		this.name = name;
	}

	public static VBlock getNew(VPreference pref)
	{
		return new VBlock(null);
	}

	/**
	 * A named block, which a jump to a form item can target.
	 */
	public static VBlock getNew(VPreference pref, String name)
	{
		return new VBlock(name);
	}

	/**
	 * Adds a prompt; null adds nothing.
	 */
	public void add(VAudio audio)
	{
		if (audio != null)
		{
			// Written with no count, as a plain prompt.
			items.add(audio::write);
		}
	}

	public void add(VAction action)
	{
		// A null action throws NullPointerException here, when the method reference is made.
		items.add(action::write);
	}

	public void write(VXmlWriter out)
	{
		// A null name leaves the attribute out.
		out.start("block").attr("name", name);
		items.forEach(item -> item.accept(out));
		out.end();
	}
}
