package com.lanrenor.core.vfc.form;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.util.VProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A {@code <form>}: its properties, variables and items, each written in the order added.
 * Items are kept by reference, so content added to an item after the item joined the form is
 * still written.
 */
public class VForm
{
	private String name;
	private VProperty properties;
	private final Map<String, String> variables = new LinkedHashMap<>();
	/**
	 * Method references keep the item itself, which is why content added to it later is still
	 * written.
	 */
	private final List<Consumer<VXmlWriter>> items = new ArrayList<>();

	private VForm(String name)
	{
		this.name = name;
	}

	public static VForm getNew(VPreference pref, String name)
	{
		return new VForm(name);
	}

	/**
	 * The format that makes form names unique per session; this server defines none, so null.
	 */
	public String getUniqueFormNameFormat()
	{
		return null;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The form's id in the page, the target of a jump to the form: its name as given.
	 */
	public String getCompleteFormName()
	{
		return name;
	}

	public void setProperties(VProperty properties)
	{
		this.properties = properties;
	}

	public void add(VBlock block)
	{
		items.add(block::write);
	}

	public void add(VFormItem item)
	{
		items.add(item::write);
	}

	/**
	 * Declares a form variable; declaring it again replaces its value.
	 *
	 * @param quoted true writes the value as a string literal, false as an expression
	 * @param declare always true in the callers: the variable is declared
	 */
	public void add(String name, String value, boolean quoted, boolean declare)
	{
		// The LinkedHashMap keeps a name in its first position, so a redeclaration changes only
		// the value. An unquoted null value gives a var with no expr.
		variables.put(name, VXmlWriter.expr(value, quoted));
	}

	public void write(VXmlWriter out)
	{
		// Order in the page: properties, then variables, then blocks and items in the order they
		// were added.
		out.start("form").attr("id", name);
		if (properties != null)
		{
			properties.write(out);
		}
		variables.forEach((n, expr) -> out.start("var").attr("name", n).attr("expr", expr).end());
		items.forEach(item -> item.accept(out));
		out.end();
	}
}
