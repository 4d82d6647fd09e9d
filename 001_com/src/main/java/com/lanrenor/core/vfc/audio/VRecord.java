package com.lanrenor.core.vfc.audio;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.form.VFormItem;

/**
 * A {@code <record>} item that records the caller. Its name is the recording's variable.
 */
public class VRecord extends VFormItem
{
	private final int maxSeconds;
	private final String type;
	private final boolean beep;
	private final boolean dtmfTerm;
	/**
	 * Null until set. The later of the two setters wins: 3 gives 3s, and 1500 gives 1500ms.
	 */
	private String finalSilence;

	private VRecord(String name, int maxSeconds, String type, boolean beep, boolean dtmfTerm)
	{
		super(name);
		this.maxSeconds = maxSeconds;
		this.type = type;
		this.beep = beep;
		this.dtmfTerm = dtmfTerm;
	}

	/**
	 * @param mime the media type of the recording, or null to leave it to the browser
	 * @param dtmfTerm true lets a key press end the recording
	 */
	public static VRecord getNew(VPreference pref, String name, int maxSeconds, String mime, boolean beep,
		boolean dtmfTerm)
	{
		return new VRecord(name, maxSeconds, mime, beep, dtmfTerm);
	}

	/**
	 * False keeps the recording's name out of the submits inside the record item, for callers
	 * that list the variables to send themselves.
	 */
	public void setSubmitThis(boolean submitThis)
	{
		// submitThis is read when the body is written, so it must be set before write().
		this.submitThis = submitThis;
	}

	/**
	 * Whether submits in other items of the form send the recording. They never do here, so
	 * this changes nothing.
	 */
	public void setOutsideSubmit(boolean outsideSubmit)
	{
	}

	/**
	 * The silence, in seconds, that ends the recording.
	 */
	public void setTerminationSilence(int seconds)
	{
		finalSilence = seconds + "s";
	}

	public void setTerminationSilenceMS(int milliseconds)
	{
		finalSilence = milliseconds + "ms";
	}

	@Override
	public void write(VXmlWriter out)
	{
		// maxtime, beep and dtmfterm are always written, for example 30s, true and false; type and
		// finalsilence appear only when set.
		out.start("record").attr("name", name).attr("maxtime", maxSeconds + "s").attr("type", type)
			.attr("beep", beep).attr("dtmfterm", dtmfTerm).attr("finalsilence", finalSilence);
		writeBody(out);
		out.end();
	}
}
