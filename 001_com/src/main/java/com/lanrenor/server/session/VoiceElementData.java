package com.lanrenor.server.session;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.wxm.Questionnaire;
import com.lanrenor.server.wxm.WxmService;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.io.IOException;
import java.util.HashMap;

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
		// This returns the same as getCurrentElement.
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
		// Only text values can be set here, though scratch data is stored as Object.
		cd.setScratchData(name, value);
	}

	public String getElementData(String elementName, String name)
	{
		return cd.getElementData(elementName, name);
	}

	/**
	 * All element data of an element; without masked, the "*_secureLogging" entries that secure
	 * logging writes in place of a value are left out.
	 */
	public HashMap<String, String> getAllElementData(String elementName, boolean masked)
	{
		// Copied, so changes to the result never reach the call data.
		HashMap<String, String> data = new HashMap<String, String>(cd.getAllElementData(elementName));
		if (!masked)
			data.keySet().removeIf(name -> name.endsWith("_secureLogging"));
		return data;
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
		// Text (type 0), always logged.
		setElementData(name, value, 0, true);
	}

	public void removeAllElementData()
	{
		// Only the current element's unprefixed data is removed.
		cd.removeAllElementData(getCurrentElement());
	}

	public Object getSessionData(String name)
	{
		return cd.getSessionData(name);
	}

	/**
	 * The call's survey questionnaire: fetched from the survey service the first time, then the
	 * same object for every request of the call until it is cleared.
	 */
	public Questionnaire getQuestionnare(String survey, String authToken, String lang) throws IOException
	{
		Questionnaire questionnaire = cd.getQuestionnaire();
		if (questionnaire == null)
		{
			// When the survey service throws IOException, nothing is kept, so the next request
			// fetches again.
			questionnaire = WxmService.getQuestionnaire(survey, authToken, lang);
			cd.setQuestionnaire(questionnaire);
		}
		return questionnaire;
	}

	/**
	 * Keeps the questionnaire for the call (null clears it); with log, the change goes to the
	 * activity log.
	 */
	public void setQuestionnare(Questionnaire questionnaire, boolean log)
	{
		// Null makes the next getQuestionnare fetch from the survey service again.
		cd.setQuestionnaire(questionnaire);
		if (log)
			cd.log(getCurrentElement(), questionnaire == null ? "survey questionnaire cleared" : "survey questionnaire kept");
	}

	/**
	 * Ends the call: at once, or once the page under way has been sent.
	 */
	public void invalidateSession(boolean immediately)
	{
		cd.endCall(immediately);
	}
}
