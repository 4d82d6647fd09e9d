package com.lanrenor.core.vfc.util;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of executable items: variables, assignments, scripts, jumps, clears, throws
 * and submits. Another action added to this one is kept by reference and rendered in place,
 * so one action can sit in several parents.
 * <p>
 * A submit posts to its URL with the variables of its namelist. Inside an input item the
 * item's own name is added to the namelist when the page is written, because the server reads
 * the captured value under that name.
 */
public class VAction
{
	/** Code of a jump to a form of the page, by name: {@code <goto next="#NAME"/>}. */
	public static final int GOTO_FORM = 1;
	/** Code of a jump to a form item of the current form: {@code <goto nextitem="NAME"/>}. */
	public static final int GOTO_ITEM = 4;
	/** Code of an ECMAScript script, written as {@code <script>}. */
	public static final int SCRIPT = 9;
	/** Code of {@code <clear/>}: every form item of the form is reset, so the form runs again. */
	public static final int CLEAR = 14;
	/** Code of a new variable: {@code <var name="N" expr="V"/>}. */
	public static final int VAR = 18;
	/** Code of an event thrown: {@code <throw event="…"/>}; the event is given as a code. */
	public static final int THROW = 19;
	/** Code of an assignment to an existing variable: {@code <assign name="N" expr="V"/>}. */
	public static final int ASSIGN = 20;
	/** Event code of {@link #THROW}: the nomatch event. */
	public static final int NOMATCH = 0;

	/**
	 * Negative, so it matches none of the public action codes.
	 */
	private static final int SUBMIT = -1;

	/**
	 * The meaning of the fields depends on the code. For a submit, name is the URL and value the
	 * namelist. For a goto, name is the target. For a script, name is the script text. For a
	 * throw, name is the event name. For a variable or assignment, name and value are the variable
	 * and its expression.
	 */
	private record Step(int code, String name, String value)
	{
	}

	/** Steps and nested actions, in order. */
	private final List<Object> items = new ArrayList<>();
	private String encoding;
	private final List<String> submitArguments = new ArrayList<>();

	private VAction()
	{
	}

	public static VAction getNew(VPreference pref, int code) throws VException
	{
		VAction a = new VAction();
		a.add(code);
		return a;
	}

	public static VAction getNew(VPreference pref, int code, String value) throws VException
	{
		VAction a = new VAction();
		a.add(code, value);
		return a;
	}

	/**
	 * A variable (code 18) or an assignment (code 20).
	 *
	 * @param quoted true writes the value as a string literal, false as an expression
	 */
	public static VAction getNew(VPreference pref, int code, String name, String value, boolean quoted)
		throws VException
	{
		VAction a = new VAction();
		a.add(code, name, value, quoted);
		return a;
	}

	/**
	 * A submit of the namelist's variables to the URL.
	 */
	public static VAction getNew(VPreference pref, String url, String namelist)
	{
		VAction a = new VAction();
		a.add(url, namelist);
		return a;
	}

	public void add(VAction action)
	{
		// Kept by reference, so later changes to the nested action show in every parent it was
		// added to.
		items.add(action);
	}

	/**
	 * Adds a submit; the namelist's whitespace is collapsed when the page is written.
	 */
	public void add(String url, String namelist)
	{
		items.add(new Step(SUBMIT, url, namelist));
	}

	public void add(int code, String name, String value, boolean quoted) throws VException
	{
		if (code != VAR && code != ASSIGN)
		{
			throw new VException("Unknown action code " + code + " for a variable");
		}
		// The value is turned into expression text here, so write only copies it.
		items.add(new Step(code, name, VXmlWriter.expr(value, quoted)));
	}

	public void add(int code, String value) throws VException
	{
		if (code != GOTO_FORM && code != GOTO_ITEM && code != SCRIPT)
		{
			throw new VException("Unknown action code " + code + " with a value");
		}
		// The value goes in the name field, which is what write reads for gotos and scripts.
		items.add(new Step(code, value, null));
	}

	public void add(int code) throws VException
	{
		if (code != CLEAR)
		{
			throw new VException("Unknown action code " + code);
		}
		items.add(new Step(code, null, null));
	}

	public void add(int code, int event) throws VException
	{
		if (code != THROW || event != NOMATCH)
		{
			throw new VException("Unknown action codes " + code + ", " + event);
		}
		// Only the nomatch event is accepted, and it is stored by its event name.
		items.add(new Step(code, "nomatch", null));
	}

	/**
	 * Sets the encoding (enctype) of the submits in this action, for example
	 * "multipart/form-data" for recorded audio.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Adds a variable to the namelist of the submits in this action.
	 */
	public void addSubmitArgument(String name)
	{
		submitArguments.add(name);
	}

	public void write(VXmlWriter out)
	{
		// The top level inherits no encoding and no submit arguments.
		write(out, null, List.of());
	}

	/**
	 * Writes the items; the encoding and arguments set on an enclosing action apply to the
	 * submits of the actions it holds.
	 */
	private void write(VXmlWriter out, String outerEncoding, List<String> outerArguments)
	{
		// An encoding set on this action wins over the enclosing one.
		String enc = encoding != null ? encoding : outerEncoding;
		// A fresh list, so this action's arguments reach its nested actions but never its siblings
		// or parents.
		List<String> args = new ArrayList<>(outerArguments);
		args.addAll(submitArguments);
		for (Object item : items)
		{
			if (item instanceof VAction)
			{
				((VAction) item).write(out, enc, args);
				continue;
			}
			Step s = (Step) item;
			switch (s.code())
			{
				case SUBMIT: writeSubmit(out, s, enc, args); break;
				case GOTO_FORM: out.start("goto").attr("next", "#" + s.name()).end(); break;
				case GOTO_ITEM: out.start("goto").attr("nextitem", s.name()).end(); break;
				case SCRIPT: out.start("script").cdata(s.name()).end(); break;
				case CLEAR: out.start("clear").end(); break;
				case VAR: out.start("var").attr("name", s.name()).attr("expr", s.value()).end(); break;
				case ASSIGN: out.start("assign").attr("name", s.name()).attr("expr", s.value()).end(); break;
				// Only a throw reaches here, because the add methods refuse every other code.
				default: out.start("throw").attr("event", s.name()).end();
			}
		}
	}

	private static void writeSubmit(VXmlWriter out, Step s, String enc, List<String> args)
	{
		// Insertion order is kept and duplicates drop out. Example: namelist " a  b ", arguments
		// [b, c] and item "f" give "a b c f".
		Set<String> names = new LinkedHashSet<>();
		if (s.value() != null)
		{
			names.addAll(Arrays.asList(s.value().trim().split("\\s+")));
		}
		names.addAll(args);
		if (out.getItem() != null)
		{
			names.add(out.getItem());
		}
		// A blank namelist splits to one empty name, which is dropped here.
		names.remove("");
		// An empty set writes no namelist attribute.
		out.start("submit").attr("next", s.name()).attr("method", "post")
			.attr("namelist", names.isEmpty() ? null : String.join(" ", names)).attr("enctype", enc).end();
	}
}
