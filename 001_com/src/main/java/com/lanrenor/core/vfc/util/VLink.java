package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;

/**
 * A hotlink of a field: when its grammar matches, the event is thrown.
 */
public class VLink
{
	/** Link type: throw an event when the grammar matches. */
	public static final int THROW_EVENT = 3;

	private final String event;
	private final VGrammar grammar;

	private VLink(String event, VGrammar grammar)
	{
		this.event = event;
		this.grammar = grammar;
	}

	public static VLink getNew(VPreference pref, int type, String event, VGrammar grammar) throws VException
	{
		// Only THROW_EVENT is known; any other type fails at creation.
		if (type != THROW_EVENT)
		{
			throw new VException("Unknown link type " + type);
		}
		return new VLink(event, grammar);
	}

	public void write(VXmlWriter out)
	{
		// The grammar is written inside the link, so a match throws the event.
		out.start("link").attr("event", event);
		grammar.write(out);
		out.end();
	}
}
