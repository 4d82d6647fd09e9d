package com.lanrenor.server.session;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.xml.VoiceElementConfig;

/**
 * What a voice element sees of its call while it builds one page.
 */
public class VoiceElementData
{
	private final ControllerData cd;

	private final VoiceElementConfig config;

	private final VPreference preference;

	public VoiceElementData(ControllerData cd, VoiceElementConfig config, VPreference preference)
	{
		this.cd = cd;
		this.config = config;
		this.preference = preference;
	}

	public VoiceElementConfig getVoiceElementConfig()
	{
		return config;
	}

	public VPreference getPreference()
	{
		return preference;
	}

	public ControllerData getControllerData()
	{
		return cd;
	}

	public String getCurrentElement()
	{
		return cd.getCurrentElement();
	}

	public String getCurrentVoiceElement()
	{
		return cd.getCurrentElement();
	}

	public String getSessionId()
	{
		return cd.getSessionId();
	}

	public String getAni()
	{
		return cd.getAni();
	}

	public String getDocumentLanguage()
	{
		return cd.getDocumentLanguage();
	}

	/**
	 * Scratch data lives for this visit of the element, across its pages.
	 */
	public Object getScratchData(String name)
	{
		return cd.getScratchData(name);
	}

	public void setScratchData(String name, String value)
	{
		cd.setScratchData(name, value);
	}

	public String getElementData(String elementName, String name)
	{
		return cd.getElementData(elementName, name);
	}

	/**
	 * Sets element data of this element; see {@link ControllerData#setElementData(String, String, int, boolean)}.
	 */
	public void setElementData(String name, String value, int type, boolean log) throws ElementException
	{
		try
		{
			cd.setElementData(name, value, type, log);
		}
		catch (LanrenorException e)
		{
			throw new ElementException(e);
		}
	}

	/**
	 * Sets logged text element data of this element; null removes it.
	 */
	public void setElementData(String name, String value) throws ElementException
	{
		setElementData(name, value, 0, true);
	}

	public void removeAllElementData()
	{
		cd.removeAllElementData(getCurrentElement());
	}

	public Object getSessionData(String name)
	{
		return cd.getSessionData(name);
	}

	/**
	 * Ends the call: at once, or once the page under way has been sent.
	 */
	public void invalidateSession(boolean immediately)
	{
		cd.endCall(immediately);
	}
}
