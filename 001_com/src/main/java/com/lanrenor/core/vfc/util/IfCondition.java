package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VXmlWriter;

/**
 * The condition of an {@code <if>} branch: comparisons joined with "or" and "and", each in
 * parentheses, for example {@code (f == '.') || (f == '')}.
 */
public class IfCondition
{
	/** Kind of the left side: an ECMAScript expression such as a variable name. */
	public static final int EXPRESSION = 1;
	/** The comparison operator "==". */
	public static final int EQUALS = 4;

	private String text;
	/**
	 * Null until the first join; holds the operator of the last join after that.
	 */
	private String lastJoin;

	/**
	 * @param quoteRhs true writes the right side as a string literal, false as an expression
	 */
	public IfCondition(String lhs, int lhsKind, int operator, String rhs, boolean quoteRhs) throws VException
	{
		text = comparison(lhs, lhsKind, operator, rhs, quoteRhs);
	}

	public void addORCondition(String lhs, int lhsKind, int operator, String rhs, boolean quoteRhs) throws VException
	{
		join(" || ", comparison(lhs, lhsKind, operator, rhs, quoteRhs));
	}

	public void addANDCondition(String lhs, int lhsKind, int operator, String rhs, boolean quoteRhs) throws VException
	{
		join(" && ", comparison(lhs, lhsKind, operator, rhs, quoteRhs));
	}

	/**
	 * The ECMAScript text of the condition.
	 */
	String text()
	{
		return text;
	}

	private void join(String op, String comparison)
	{
		// A change of operator wraps what came before, so "or" and "and" keep their order.
		if (lastJoin != null && !lastJoin.equals(op))
		{
			text = "(" + text + ")";
		}
		text = text + op + comparison;
		lastJoin = op;
	}

	private static String comparison(String lhs, int lhsKind, int operator, String rhs, boolean quoteRhs)
		throws VException
	{
		// Only an expression compared with "==" is supported; any other code fails when the
		// condition is built, not when it is written.
		if (lhsKind != EXPRESSION || operator != EQUALS)
		{
			throw new VException("Unknown condition codes " + lhsKind + ", " + operator);
		}
		// Each comparison sits in its own parentheses, so joining never mixes with operators
		// inside it.
		return "(" + lhs + " == " + VXmlWriter.expr(rhs, quoteRhs) + ")";
	}
}
