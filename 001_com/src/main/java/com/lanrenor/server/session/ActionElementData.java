package com.lanrenor.server.session;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.xml.ActionElementConfig;

/**
 * What an action element sees of its call while it runs.
 */
public class ActionElementData
{
	private final ControllerData cd;

	private final ActionElementConfig config;

	public ActionElementData(ControllerData cd, ActionElementConfig config)
	{
		this.cd = cd;
		this.config = config;
	}

	public ActionElementConfig getActionElementConfig()
	{
		return config;
	}

	public ControllerData getControllerData()
	{
		return cd;
	}

	public String getApplicationName()
	{
		return cd.getApplicationName();
	}

	public String getAni()
	{
		return cd.getAni();
	}

	/**
	 * The call's application, whose application data lasts across its calls.
	 */
	public LanrenorServerConfiguration getApplicationAPI()
	{
		return cd.getApplication();
	}

	public String getElementData(String elementName, String name)
	{
		return cd.getElementData(elementName, name);
	}

	/**
	 * Sets logged text element data of this element; null removes it.
	 */
	public void setElementData(String name, String value) throws ElementException
	{
		try
		{
			// This is text (type 0) and always logged. LanrenorException is wrapped so element
			// code sees only ElementException.
			cd.setElementData(name, value, 0, true);
		}
		catch (LanrenorException e)
		{
			throw new ElementException(e);
		}
	}

	public void removeAllElementData()
	{
		// This removes only data kept under the plain element name. Data set with a subflow
		// prefix, such as "Pay.GetCard", stays.
		cd.removeAllElementData(cd.getCurrentElement());
	}

	public Object getSessionData(String name)
	{
		return cd.getSessionData(name);
	}

	/**
	 * Sets session data; null removes it.
	 */
	public void setSessionData(String name, Object value)
	{
		cd.setSessionData(name, value);
	}

	/**
	 * Sets a local variable, which later settings may refer to as {Data.Local.NAME}.
	 */
	public void setLocalVariableData(String name, Object value)
	{
		// Null removes the variable.
		cd.setLocalVariable(name, value);
	}

	public void setLocalVariableData(String name, String value)
	{
		cd.setLocalVariable(name, value);
	}

	/**
	 * Writes a name and value for this element to the activity log.
	 */
	public void addToLog(String name, String value)
	{
		// The entry is prefixed by ControllerData.log: "app1,s1,Elem,statistic=smsSentSuccess".
		cd.log(cd.getCurrentElement(), name + "=" + value);
	}

	public void logWarning(String warning)
	{
		cd.log(cd.getCurrentElement(), "WARNING " + warning);
	}

	/** Document properties for the rest of the call. */
	public void setMaintainer(String maintainer)
	{
		// The field is written directly. It applies to pages built after this call.
		cd.maintainer = maintainer;
	}

	public void setDocumentLanguage(String language)
	{
		cd.documentLanguage = language;
	}

	public void setDocumentVoiceName(String voiceName)
	{
		cd.documentVoiceName = voiceName;
	}

	public void setDocumentEncoding(String encoding)
	{
		cd.documentEncoding = encoding;
	}

	public void setDefaultAudioPath(String path)
	{
		cd.defaultAudioPath = path;
	}

	public String toString()
	{
		return "ActionElementData[" + cd.getApplicationName() + "," + cd.getSessionId() + "," + cd.getCurrentElement() + "]";
	}
}
