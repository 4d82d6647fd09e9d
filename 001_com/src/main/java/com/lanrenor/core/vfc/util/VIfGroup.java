package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@code <if>} with its branches in the order added: the first is the {@code <if>}, later
 * ones are {@code <elseif>}, and a branch without a condition is the {@code <else>}.
 */
public class VIfGroup
{
	private record Branch(IfCondition condition, VAudio audio, VAction action)
	{
	}

	private final List<Branch> branches = new ArrayList<>();

	private VIfGroup()
	{
	}

	public static VIfGroup getNew(VPreference pref)
	{
		return new VIfGroup();
	}

	/**
	 * Adds a branch; a null condition makes it the else branch, which must come last.
	 */
	public void add(IfCondition condition, VAction action) throws VException
	{
		add(condition, null, action);
	}

	/**
	 * Adds a branch that plays the audio (if any) and then runs the action.
	 */
	public void add(IfCondition condition, VAudio audio, VAction action) throws VException
	{
		// The else branch must stay last, so any branch after a branch with no condition is
		// refused.
		if (!branches.isEmpty() && branches.get(branches.size() - 1).condition() == null)
		{
			throw new VException("No branch can follow the else branch");
		}
		branches.add(new Branch(condition, audio, action));
	}

	public void write(VXmlWriter out)
	{
		for (int i = 0; i < branches.size(); i++)
		{
			Branch b = branches.get(i);
			String cond = b.condition() == null ? null : b.condition().text();
			if (i == 0)
			{
				// A first branch with no condition is written as cond "true", so it always runs.
				out.start("if").attr("cond", cond == null ? "true" : cond);
			}
			else
			{
				// elseif and else are empty elements closed at once; the branch content follows
				// them inside the one if element.
				out.start(cond == null ? "else" : "elseif").attr("cond", cond).end();
			}
			if (b.audio() != null)
			{
				b.audio().write(out);
			}
			if (b.action() != null)
			{
				b.action().write(out);
			}
		}
		// A single end closes the if. An empty group writes nothing at all.
		if (!branches.isEmpty())
		{
			out.end();
		}
	}
}
