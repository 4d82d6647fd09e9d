package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The handlers of one event, one {@code <catch>} per count, written in ascending count order.
 * A handler plays its audio, runs its items in order and ends with {@code <reprompt/>} unless
 * that was turned off with {@link #setReprompt}, so by default the item's prompt plays again
 * after the handler.
 */
public class VEvent
{
	private static final class Handler
	{
		final List<Consumer<VXmlWriter>> items = new ArrayList<>();
		/**
		 * A new handler reprompts until setReprompt turns that off.
		 */
		boolean reprompt = true;
	}

	private final String event;
	/**
	 * Sorted by count, so catches are written in ascending count order whatever order they were
	 * added in.
	 */
	private final TreeMap<Integer, Handler> counts = new TreeMap<>();

	private VEvent(String event)
	{
		this.event = event;
	}

	public static VEvent getNew(VPreference pref, String event)
	{
		return new VEvent(event);
	}

	public void addCount(int count)
	{
		// Creates a handler with no items that only reprompts.
		handler(count);
	}

	public void addCount(int count, VAction action)
	{
		addCount(count, null, action);
	}

	/**
	 * Adds a handler for the count that plays the audio (may be null) and runs the action.
	 */
	public void addCount(int count, VAudio audio, VAction action)
	{
		Handler h = handler(count);
		if (audio != null)
		{
			// The audio is added before the action, so it plays first. Both objects are held by
			// reference and written as they are at write time.
			h.items.add(audio::write);
		}
		if (action != null)
		{
			h.items.add(action::write);
		}
	}

	/**
	 * Appends the action to the handler of the count, creating the handler if needed.
	 */
	public void addItem(int count, VAction action)
	{
		handler(count).items.add(action::write);
	}

	public void addItem(int count, VIfGroup group)
	{
		handler(count).items.add(group::write);
	}

	public void setReprompt(int count, boolean reprompt)
	{
		handler(count).reprompt = reprompt;
	}

	/**
	 * The highest count that has a handler, or 0 when there is none.
	 */
	public int getMaxCount()
	{
		// 0 stands for no handler, since a TreeMap has no last key when empty.
		return counts.isEmpty() ? 0 : counts.lastKey();
	}

	public boolean containsCount(int count)
	{
		return counts.containsKey(count);
	}

	public void write(VXmlWriter out)
	{
		counts.forEach((count, h) ->
		{
			out.start("catch").attr("event", event).attr("count", count);
			h.items.forEach(item -> item.accept(out));
			if (h.reprompt)
			{
				out.start("reprompt").end();
			}
			out.end();
		});
	}

	private Handler handler(int count)
	{
		// One handler per count; later calls for the same count add to it.
		return counts.computeIfAbsent(count, c -> new Handler());
	}
}
