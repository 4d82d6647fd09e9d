package com.lanrenor.core.vfc.form;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.util.VoiceInput;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code <field>} whose input is one of its choices, written as {@code <option>}s; the field
 * takes the value of the choice made.
 */
public class VMenuField extends VFormItem
{
	/**
	 * Kept as given; getListenFor reads any value other than DTMF and VOICE as "both".
	 */
	private final int mode;
	private boolean modal;
	private final List<VoiceInput> choices = new ArrayList<>();

	private VMenuField(String name, int mode) throws VException
	{
		super(name);
		this.mode = checkMode(mode);
	}

	/**
	 * @param mode the input mode: {@link #DTMF}, {@link #VOICE} or {@link #DTMF_AND_VOICE}
	 */
	public static VMenuField getNew(VPreference pref, String name, int mode) throws VException
	{
		return new VMenuField(name, mode);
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
	 * What the field listens for, in the words of the input mode setting: "dtmf", "voice" or
	 * "both".
	 */
	public String getListenFor()
	{
		// Example: VOICE gives "voice"; any mode that is neither DTMF nor VOICE gives "both".
		return mode == DTMF ? "dtmf" : mode == VOICE ? "voice" : "both";
	}

	/**
	 * Adds a choice. The two other arguments have no use in this server (the callers pass
	 * null); anything else is refused.
	 */
	public void setChoice(VoiceInput choice, Object unused1, Object unused2) throws VException
	{
		// Only two nulls are accepted, so a caller passing anything else fails here instead of
		// having the values silently dropped.
		if (unused1 != null || unused2 != null)
		{
			throw new VException("Unsupported choice arguments");
		}
		// Choices are written as options in the order added; duplicates are not merged.
		choices.add(choice);
	}

	@Override
	public void write(VXmlWriter out)
	{
		// False passes null for modal, so the attribute is only ever written as "true".
		out.start("field").attr("name", name).attr("modal", modal ? "true" : null);
		writeInputModes(out, mode);
		choices.forEach(c -> c.write(out));
		writeBody(out);
		out.end();
	}
}
