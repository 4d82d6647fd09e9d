package com.lanrenor.core.vfc.call;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.VXmlWriter;
import com.lanrenor.core.vfc.form.VFormItem;
import com.lanrenor.core.vfc.util.VGrammar;

/**
 * A {@code <transfer>} item that connects the caller to another destination. Its name is the
 * variable that holds the outcome (busy, noanswer, near_end_disconnect, ...).
 */
public class VTransfer extends VFormItem
{
	private final String dest;
	private boolean bridging;
	/**
	 * Boxed, so an unset value leaves its attribute out while 0 is still written.
	 */
	private Integer connectTimeout;
	private Integer maxTime;
	private String transferAudio;
	private String aai;
	private VGrammar grammar;

	private VTransfer(String name, String dest)
	{
		super(name);
		// Stored as given; a null destination leaves the dest attribute out.
		this.dest = dest;
	}

	/**
	 * @param dest the destination URI, for example "tel:+15551234"
	 */
	public static VTransfer getNew(VPreference pref, String name, String dest)
	{
		return new VTransfer(name, dest);
	}

	public void setConnectionTimeout(int seconds)
	{
		connectTimeout = seconds;
	}

	/**
	 * The longest the transfer may last, in seconds; 0 means no limit.
	 */
	public void setTransferDuration(int seconds)
	{
		maxTime = seconds;
	}

	/**
	 * True keeps the caller's session during the transfer and returns to the page after it;
	 * false (the default) hands the call over.
	 */
	public void setBridging(boolean bridging)
	{
		this.bridging = bridging;
	}

	public boolean getBridging()
	{
		return bridging;
	}

	/**
	 * The audio played while the destination is called.
	 */
	public void setTransferAudio(String url)
	{
		transferAudio = url;
	}

	/**
	 * Application-to-application information sent to the destination.
	 */
	public void setAAI(String aai)
	{
		this.aai = aai;
	}

	/**
	 * The grammar that lets the caller end a bridged transfer.
	 */
	public void setGrammar(VGrammar grammar)
	{
		this.grammar = grammar;
	}

	@Override
	public void write(VXmlWriter out)
	{
		// bridge is always written as true or false. The timeouts get an s suffix, so 30 gives
		// 30s.
		out.start("transfer").attr("name", name).attr("dest", dest).attr("bridge", bridging)
			.attr("connecttimeout", connectTimeout == null ? null : connectTimeout + "s")
			.attr("maxtime", maxTime == null ? null : maxTime + "s")
			.attr("transferaudio", transferAudio).attr("aai", aai);
		// The grammar comes before the prompts, catches and filled actions that writeBody adds.
		if (grammar != null)
		{
			grammar.write(out);
		}
		writeBody(out);
		out.end();
	}
}
