package com.lanrenor.server.voiceElement;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The base of voice elements: each builds VoiceXML pages until it leaves through an exit state.
 * A new instance serves each request.
 */
public abstract class VoiceElementBase implements LanrenorElement
{
	/**
	 * A plain line feed on every platform, not the system's line separator.
	 */
	public static final String NEW_LINE = "\n";

	/**
	 * Per instance. Since each request gets a new instance, the controller must set it before
	 * every addXmlBody; until then it is null.
	 */
	private String submitURL;

	/**
	 * Adds the element's dialog to the page.
	 *
	 * @param reqParameters what the page before posted (empty on the first call of a visit)
	 * @return null to send the page and wait for its submit, or the exit state to leave by
	 */
	public abstract String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException;

	public abstract String[] getAudioGroupDisplayOrder();

	/**
	 * The audio groups by display group; the keys are those of {@link #getAudioGroupDisplayOrder()}.
	 */
	public abstract HashMap getAudioGroups() throws ElementException;

	public abstract ExitState[] getExitStates() throws ElementException;

	/**
	 * Whether the application's hotlinks stay active while this element runs.
	 */
	public boolean areLocalHotlinksSupported()
	{
		// On by default; an element overrides this to keep the hotlinks off while it runs.
		return true;
	}

	/**
	 * The encoding of the pages' submitted bodies; null is the server's default.
	 */
	public String getRequestEncoding()
	{
		return null;
	}

	/**
	 * Set by the controller before it calls {@link #addXmlBody}.
	 */
	public void setSubmitURL(String submitURL)
	{
		this.submitURL = submitURL;
	}

	/**
	 * Where every page of the element submits to: the controller, in this call's session.
	 */
	protected String getSubmitURL()
	{
		// The submit helpers pass this on as is, so they build submits to null if setSubmitURL was
		// not called.
		return submitURL;
	}

	/**
	 * A new submit to {@link #getSubmitURL()} with the names.
	 */
	protected VAction getSubmitVAction(String namelist, VPreference pref) throws VException
	{
		return VAction.getNew(pref, getSubmitURL(), namelist);
	}

	/**
	 * Adds a submit to {@link #getSubmitURL()} with the names to the action, and returns it.
	 */
	protected VAction getSubmitVAction(VAction action, String namelist) throws VException
	{
		// Adds to the given action and returns that same action, so calls can be chained.
		action.add(getSubmitURL(), namelist);
		return action;
	}

	protected String trim(String s)
	{
		return s == null ? null : s.trim();
	}

	/**
	 * Whether a language context fits the page: a blank one always does, another one when it is
	 * the page's language (ignoring case).
	 */
	protected boolean hasSameLanguage(VMain vxml, String languageContext)
	{
		// Both tests trim first, so "  " counts as blank and " EN-us " fits a page in en-US.
		return languageContext == null || languageContext.trim().isEmpty() || languageContext.trim().equalsIgnoreCase(vxml.getLanguage());
	}
}
