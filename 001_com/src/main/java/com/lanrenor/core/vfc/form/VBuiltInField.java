package com.lanrenor.core.vfc.form;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VLink;
import com.lanrenor.core.vfc.util.VProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code <field>} of a built-in type (boolean, date, digits, ...) or with its own grammars.
 * Its input mode limits the field to DTMF or voice through an "inputmodes" property.
 * Audio added to it plays in its {@code <filled>}, in order with the actions.
 */
public class VBuiltInField extends VFormItem
{
	/** Field type: no built-in type; the field has grammars of its own. */
	public static final int NO_TYPE = -1;
	/** Field type: yes or no, giving true or false. */
	public static final int BOOLEAN = 0;
	/**
	 * The codes are not contiguous. 2 is not among them, and getNew refuses it like any other
	 * unknown code.
	 */
	public static final int DATE = 1;
	public static final int CURRENCY = 3;
	public static final int NUMBER = 4;
	public static final int PHONE = 5;
	public static final int TIME = 6;

	private final String type;
	private final int mode;
	private boolean modal;
	private VProperty properties;
	private VLink link;
	private final List<VGrammar> grammars = new ArrayList<>();
	private String slot;

	private VBuiltInField(String type, String name, int mode) throws VException
	{
		super(name);
		this.type = type;
		// The mode is checked here, so a bad mode throws before the field exists.
		this.mode = checkMode(mode);
	}

	/**
	 * @param type one of the field type codes of this class
	 * @param mode the input mode: {@link #DTMF}, {@link #VOICE} or {@link #DTMF_AND_VOICE}
	 */
	public static VBuiltInField getNew(VPreference pref, int type, String name, int mode) throws VException
	{
		String t;
		switch (type)
		{
			// No type attribute is written, so the field relies on the grammars added with
			// setGrammar.
			case NO_TYPE: t = null; break;
			case BOOLEAN: t = "boolean"; break;
			case DATE: t = "date"; break;
			case CURRENCY: t = "currency"; break;
			case NUMBER: t = "number"; break;
			case PHONE: t = "phone"; break;
			case TIME: t = "time"; break;
			default: throw new VException("Unknown field type " + type);
		}
		return new VBuiltInField(t, name, mode);
	}

	/**
	 * A digits field of a fixed length.
	 */
	public static VBuiltInField getNew(VPreference pref, String name, int mode, int length) throws VException
	{
		// For example, a length of 4 gives the type digits?length=4.
		return new VBuiltInField("digits?length=" + length, name, mode);
	}

	/**
	 * A digits field of min to max digits.
	 */
	public static VBuiltInField getNew(VPreference pref, String name, int mode, int min, int max)
		throws VException
	{
		// For example, 1 and 8 give digits?minlength=1;maxlength=8. min and max are not checked
		// against each other.
		return new VBuiltInField("digits?minlength=" + min + ";maxlength=" + max, name, mode);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * This server has no unique form-item name format: whatever the format, the complete name
	 * is the name as given.
	 */
	public void setUniqueFormItemNameFormat(String format)
	{
	}

	/**
	 * The form the field belongs to; names are not derived from it in this server.
	 */
	public void setParentFormName(String formName)
	{
	}

	/**
	 * True disables the page's other grammars (hotlinks) while the field listens.
	 */
	public void setModal(boolean modal)
	{
		this.modal = modal;
	}

	/**
	 * The field's properties, or null until {@link #setProperties} is called.
	 */
	public VProperty getProperties()
	{
		return properties;
	}

	public void setProperties(VProperty properties)
	{
		this.properties = properties;
	}

	public void setLinks(VLink link)
	{
		this.link = link;
	}

	/**
	 * Adds a grammar; every grammar added is written, in order.
	 */
	public void setGrammar(VGrammar grammar)
	{
		// This appends rather than replaces, so calling it twice keeps both grammars.
		grammars.add(grammar);
	}

	/**
	 * The grammar slot that fills the field.
	 */
	public void setSlot(String slot)
	{
		this.slot = slot;
	}

	/**
	 * Adds a prompt to the filled actions; null adds nothing.
	 */
	public void add(VAudio audio)
	{
		if (audio != null)
		{
			// These prompts play once the field is filled, in order with the actions from
			// add(VAction) and add(VIfGroup).
			filled.add(audio::write);
		}
	}

	@Override
	public void write(VXmlWriter out)
	{
		// modal is written only when true; the other attributes are left out when null.
		out.start("field").attr("name", name).attr("type", type).attr("slot", slot).attr("modal", modal ? "true" : null);
		// The inputmodes property comes before the field's own properties.
		writeInputModes(out, mode);
		if (properties != null)
		{
			properties.write(out);
		}
		if (link != null)
		{
			link.write(out);
		}
		// Grammars follow the properties and link, and come before the prompts, catches and filled
		// actions.
		grammars.forEach(g -> g.write(out));
		writeBody(out);
		out.end();
	}
}
