package com.lanrenor.server.session;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.logger.LoggerManager;
import com.lanrenor.server.wxm.Questionnaire;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The data of one call, kept in its HttpSession: where the call is in its application, the
 * element data of every element visited, the session data, and the scratch data of the element
 * visit under way.
 */
public class ControllerData implements Observer, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The key is the class name, so a session holds at most one call.
	 */
	public static final String SESSION_KEY = ControllerData.class.getName();

	private final String applicationName;

	private final String sessionId;

	private final String ani;

	/**
	 * After the session is serialized and restored, this is null, and endCall can then only set
	 * the ended flag.
	 */
	private transient HttpSession session;

	private String currentElement;

	private String pageElement;

	private final Map<String, Map<String, String>> elementData = new HashMap<String, Map<String, String>>();

	private final Map<String, Object> sessionData = new HashMap<String, Object>();

	private final Map<String, Object> localVariables = new HashMap<String, Object>();

	private final Map<String, Object> scratchData = new HashMap<String, Object>();

	private final Map<String, String> participantIds = new HashMap<String, String>();

	/**
	 * Not serialized. After a restore it is null, and VoiceElementData fetches the questionnaire
	 * again.
	 */
	private transient Questionnaire questionnaire;

	/**
	 * Serialized with the call, so a restored session is not counted a second time.
	 */
	private boolean dfLicenseCounted;

	private boolean ended;

	/** Document properties that elements may change for the rest of the call. */
	String documentLanguage;
	String documentVoiceName;
	String documentEncoding;
	String maintainer;
	String defaultAudioPath;

	public ControllerData(HttpSession session, LanrenorServerConfiguration application, String ani)
	{
		this.session = session;
		// The id is copied once. Log entries and timeout matching use this copy.
		this.sessionId = session.getId();
		this.applicationName = application.getApplicationName();
		this.ani = ani;
		this.documentLanguage = application.getLanguage();
		this.documentEncoding = application.getEncoding();
		this.maintainer = application.getMaintainer();
		this.defaultAudioPath = application.getDefaultAudioPath();
		// This replaces any call data already in the session.
		session.setAttribute(SESSION_KEY, this);
	}

	/**
	 * The call data stored in the session, or null when the session holds no call.
	 */
	public static ControllerData get(HttpSession session)
	{
		return (ControllerData) session.getAttribute(SESSION_KEY);
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getAni()
	{
		return ani;
	}

	public LanrenorServerConfiguration getApplication()
	{
		// The application is looked up on each call, not held by this object.
		return LanrenorServerConfiguration.get(this);
	}

	public synchronized String getCurrentElement()
	{
		return currentElement;
	}

	/**
	 * Moves the call to another element (null: the end of the call); the scratch data of the
	 * visit that ends is cleared.
	 */
	public synchronized void setCurrentElement(String elementName)
	{
		currentElement = elementName;
		// Scratch data is cleared on every call, even when the same element is set again.
		scratchData.clear();
	}

	/**
	 * The voice element whose page was sent last: the next submit comes from that page, even when
	 * it was an exit page and the call has moved on.
	 */
	public synchronized String getPageElement()
	{
		return pageElement;
	}

	public synchronized void setPageElement(String elementName)
	{
		pageElement = elementName;
	}

	/**
	 * The configuration of the current element, when it is a voice element.
	 */
	public VoiceElementConfig getVoiceElementConfig()
	{
		return getApplication().getVoiceElementConfig(getCurrentElement());
	}

	/** Scratch data: kept for one visit of one element. */
	synchronized Object getScratchData(String name)
	{
		return scratchData.get(name);
	}

	synchronized void setScratchData(String name, Object value)
	{
		scratchData.put(name, value);
	}

	/**
	 * Element data of an element of this call; null when it is not set.
	 */
	public synchronized String getElementData(String elementName, String name)
	{
		Map<String, String> data = elementData.get(elementName);
		return data == null ? null : data.get(name);
	}

	synchronized Map<String, String> getAllElementData(String elementName)
	{
		Map<String, String> data = elementData.get(elementName);
		// A copy in insertion order, so callers may change it. An element with no data gives an
		// empty map, never null.
		return data == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(data);
	}

	/**
	 * Sets element data of the current element. The value is kept as text; null removes it.
	 * With log, the value also goes to the activity log.
	 *
	 * @param type 0 string, 1 integer, 2 decimal, 3 boolean (the value is not checked against it)
	 */
	public void setElementData(String name, String value, int type, boolean log) throws LanrenorException
	{
		setElementData(getCurrentElement(), null, name, value, type, log);
	}

	/**
	 * Sets element data of any element of the call, in a subflow or not.
	 */
	public synchronized void setElementData(String elementName, String subflowName, String name, String value, int type,
			boolean log)
	{
		// With a subflow, the key is "subflow.element": subflow "Pay" and element "GetCard" give
		// "Pay.GetCard". An empty subflow is treated like null.
		String key = subflowName == null || subflowName.isEmpty() ? elementName : subflowName + "." + elementName;
		if (value == null)
		{
			// A removal is not logged, and the element's map stays even when it becomes empty.
			Map<String, String> data = elementData.get(key);
			if (data != null)
				data.remove(name);
			return;
		}
		// A name keeps the position where it was first set, even when its value is later replaced.
		elementData.computeIfAbsent(key, k -> new LinkedHashMap<String, String>()).put(name, value);
		if (log)
			log(key, "element data " + name + "=" + value);
	}

	synchronized void removeAllElementData(String elementName)
	{
		elementData.remove(elementName);
	}

	public synchronized Object getSessionData(String name)
	{
		return sessionData.get(name);
	}

	/**
	 * Sets session data; null removes it.
	 */
	public synchronized void setSessionData(String name, Object value)
	{
		// Null values are never stored, so a null from getSessionData always means unset.
		if (value == null)
			sessionData.remove(name);
		else
			sessionData.put(name, value);
	}

	public synchronized Object getLocalVariable(String name)
	{
		return localVariables.get(name);
	}

	synchronized void setLocalVariable(String name, Object value)
	{
		if (value == null)
			localVariables.remove(name);
		else
			localVariables.put(name, value);
	}

	public synchronized String getParticipantIdFromMap(String key)
	{
		return participantIds.get(key);
	}

	public synchronized void setParticipantIdInMap(String key, String participantId)
	{
		// A later id for the same key replaces the earlier one.
		participantIds.put(key, participantId);
	}

	/** The survey questionnaire the call is answering. */
	synchronized Questionnaire getQuestionnaire()
	{
		return questionnaire;
	}

	synchronized void setQuestionnaire(Questionnaire questionnaire)
	{
		this.questionnaire = questionnaire;
	}

	/**
	 * Counts this call once against the virtual-agent licence, however many turns it takes.
	 */
	public synchronized void countDfLicense()
	{
		// The flag is set before logging, so a call is counted and logged once however many turns
		// it takes.
		if (!dfLicenseCounted)
		{
			dfLicenseCounted = true;
			log(getCurrentElement(), "virtual agent licence counted");
		}
	}

	public String getDocumentLanguage()
	{
		return documentLanguage;
	}

	/**
	 * The voice name of the speech synthesizer; null leaves the browser's own.
	 */
	public String getDocumentVoiceName()
	{
		return documentVoiceName;
	}

	public String getDocumentEncoding()
	{
		return documentEncoding;
	}

	public String getMaintainer()
	{
		return maintainer;
	}

	public String getDefaultAudioPath()
	{
		return defaultAudioPath;
	}

	/**
	 * Ends the call: at once, or (the controller does it) once the page under way is sent.
	 */
	public void endCall(boolean immediately)
	{
		// The flag is set in both modes. Without immediately, the controller checks isEnded after
		// the page is sent.
		ended = true;
		// The session is null after a restore, so only the flag is set.
		if (immediately && session != null)
		{
			try
			{
				session.invalidate();
			}
			catch (IllegalStateException e)
			{
				// already invalidated
			}
		}
	}

	public boolean isEnded()
	{
		return ended;
	}

	/**
	 * Writes an entry for this call to the activity log.
	 */
	public void log(String elementName, String entry)
	{
		// The entry format is "app,session,element,entry". A null element gives an empty field:
		// "app1,s1,,call timed out".
		LoggerManager.getInstance().log(applicationName + "," + sessionId + "," + (elementName == null ? "" : elementName) + "," + entry);
	}

	/**
	 * The timeout manager reports the session ids that timed out; this call ends when its id is
	 * one of them.
	 */
	public void update(Observable timeoutManager, Object expiredSessionIds)
	{
		// The argument must be a Set; anything else throws ClassCastException.
		if (((Set<?>) expiredSessionIds).contains(sessionId))
		{
			// Deregistering first means a later timeout notice cannot end the call again.
			timeoutManager.deleteObserver(this);
			log(currentElement, "call timed out");
			endCall(true);
		}
	}
}
