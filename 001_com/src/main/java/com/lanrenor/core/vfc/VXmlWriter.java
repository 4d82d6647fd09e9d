package com.lanrenor.core.vfc;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes the text of a VoiceXML page; the foundation classes render themselves through it.
 * It escapes every attribute and text value, indents elements that hold no text, and
 * remembers the input item being written, so that a submit inside the item can send the
 * item's value.
 */
public final class VXmlWriter
{
	/**
	 * Bit flags joined with |. A value of 3 means the element holds both children and text.
	 */
	private static final int HAS_CHILD = 1;
	private static final int HAS_TEXT = 2;

	private final StringBuilder buf = new StringBuilder();
	private final Deque<String> tags = new ArrayDeque<>();
	/** One entry per open element: HAS_CHILD and HAS_TEXT flags. */
	private final Deque<Integer> flags = new ArrayDeque<>();
	/** True while the innermost start tag still lacks its closing '>'. */
	private boolean startOpen;
	private String item;

	/**
	 * Starts a document with its XML declaration.
	 */
	public VXmlWriter(String encoding)
	{
		// encoding must not be null, because escape() reads its length.
		buf.append("<?xml version=\"1.0\" encoding=\"").append(escape(encoding, true)).append("\"?>");
	}

	public VXmlWriter start(String tag)
	{
		closeStart();
		// The child goes on a new indented line unless the parent holds text, where the added
		// whitespace would become content. The depth is taken before the push, so a child of the
		// root gets one tab.
		if (!mark(HAS_CHILD))
		{
			indent(tags.size());
		}
		buf.append('<').append(tag);
		tags.push(tag);
		flags.push(0);
		startOpen = true;
		return this;
	}

	/**
	 * Adds an attribute to the element just started; a null value writes nothing.
	 */
	public VXmlWriter attr(String name, Object value)
	{
		// Attributes can only go in before content or a child closes the start tag.
		if (!startOpen)
		{
			throw new IllegalStateException("attribute " + name + " outside a start tag");
		}
		if (value != null)
		{
			buf.append(' ').append(name).append("=\"").append(escape(value.toString(), true)).append('"');
		}
		return this;
	}

	/**
	 * Adds text content; a null or empty text writes nothing.
	 */
	public VXmlWriter text(String text)
	{
		// Empty text leaves the start tag open, so the element can still close as />.
		if (text != null && !text.isEmpty())
		{
			closeStart();
			mark(HAS_TEXT);
			buf.append(escape(text, false));
		}
		return this;
	}

	/**
	 * Adds the text as a CDATA section, as scripts need.
	 */
	public VXmlWriter cdata(String text)
	{
		closeStart();
		mark(HAS_TEXT);
		// Each ]]> is split across two sections, since it would otherwise end the section early.
		// Null or empty text still writes an empty section and marks the element as holding text.
		buf.append("<![CDATA[").append(text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		return this;
	}

	/**
	 * Closes the innermost open element.
	 */
	public VXmlWriter end()
	{
		// Every end() needs a matching start(); on an empty stack pop() throws
		// NoSuchElementException.
		String tag = tags.pop();
		int f = flags.pop();
		// An element whose start tag is still open has no content, so it closes itself.
		if (startOpen)
		{
			buf.append("/>");
			startOpen = false;
		}
		else
		{
			// Only an element with children and no text gets its end tag on its own indented line.
			// Mixed content closes right after its last piece, so no whitespace is added to it.
			if (f == HAS_CHILD)
			{
				indent(tags.size());
			}
			buf.append("</").append(tag).append('>');
		}
		return this;
	}

	/**
	 * The complete name of the input item being written, or null outside input items.
	 */
	public String getItem()
	{
		return item;
	}

	/**
	 * Sets the input item being written and returns the one it replaces.
	 */
	public String setItem(String item)
	{
		// The caller passes the returned name back to setItem after the inner item, so items can
		// nest.
		String outer = this.item;
		this.item = item;
		return outer;
	}

	@Override
	public String toString()
	{
		// Open elements are not closed. The result is the text written so far, plus a final
		// newline.
		return buf + "\n";
	}

	/**
	 * The value as an ECMAScript string literal: {@code 'a\'b'}.
	 */
	public static String quote(String value)
	{
		StringBuilder sb = new StringBuilder("'");
		// String.valueOf turns null into the text null, so quote(null) gives 'null'.
		for (char c : String.valueOf(value).toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * The value as an ECMAScript expression: a string literal when quoted, else as given.
	 */
	public static String expr(String value, boolean quoted)
	{
		return quoted ? quote(value) : value;
	}

	private void closeStart()
	{
		if (startOpen)
		{
			buf.append('>');
			startOpen = false;
		}
	}

	/**
	 * Marks the innermost element; returns whether it already holds text.
	 */
	private boolean mark(int flag)
	{
		if (flags.isEmpty())
		{
			return false;
		}
		int f = flags.pop();
		flags.push(f | flag);
		return (f & HAS_TEXT) != 0;
	}

	private void indent(int depth)
	{
		buf.append('\n');
		for (int i = 0; i < depth; i++)
		{
			buf.append('\t');
		}
	}

	private static String escape(String s, boolean attribute)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attribute ? "&quot;" : "\""); break;
				// In attributes, line breaks and tabs become character references, because XML
				// turns raw ones into spaces when it reads attribute values.
				case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
				case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
				case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
