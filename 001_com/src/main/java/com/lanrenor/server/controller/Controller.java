package com.lanrenor.server.controller;

import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.licensing.LicenseInfo;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.cisco.cvp.ivr.IVRCall;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The servlet the voice browser talks to. {@link #init()} starts the server from the home folder
 * given by the init parameter or system property {@code lanrenor.home}.
 * <p>
 * A call: {@code GET <context>/Server?application=<App>} starts the application's start element
 * (the query's other parameters become session data under their own names). A voice element's
 * page is sent and its submits come back here in the same session, to the same element, until it
 * returns an exit state; the exit leads to the next element. An action element runs and leaves
 * through done in the same request. An exit with no next element, or a posted hang-up
 * ({@code lanrenor_action=hangup}), ends the call.
 */
public class Controller extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The application server the program runs in: 1 is Tomcat (resources at java:comp/env).
	 */
	public static final int APP_SERVER_TOMCAT = 1;

	/**
	 * Volatile so request threads see the values set during init.
	 */
	public static volatile boolean errorOnInit = false;

	public static volatile String initErrorMsg = null;

	public static volatile boolean showLicensePage = false;

	/**
	 * The calls the call server knows, by call id.
	 */
	public static final Map<String, IVRCall> sessionMapIVR = new ConcurrentHashMap<String, IVRCall>();

	private static String rootPath;

	public static String getRootPath()
	{
		return rootPath;
	}

	public static int getAppServer()
	{
		return APP_SERVER_TOMCAT;
	}

	public void init() throws ServletException
	{
		// getRealPath returns null when the context is not unpacked on disk.
		rootPath = getServletContext().getRealPath("/");
		// The init parameter wins over the system property.
		String home = getInitParameter("lanrenor.home");
		if (home == null)
			home = System.getProperty("lanrenor.home");
		ControllerInitializer.doInitialization(home);
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Must be set before getWriter is first called, or it has no effect.
		response.setCharacterEncoding("UTF-8");
		// After a failed start-up, every request gets 503 with the stored message. The licence
		// status is added when the licence caused the failure.
		if (errorOnInit)
		{
			String message = initErrorMsg;
			if (showLicensePage)
				message += System.lineSeparator() + LicenseInfo.getInstance().getCVPLicenseStatusMessage();
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			response.getWriter().println(message);
			return;
		}

		ControllerData cd;
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		String applicationName = request.getParameter("application");
		if (applicationName != null)
		{
			LanrenorServerConfiguration application = LanrenorServerConfiguration.getApplication(applicationName);
			if (application == null)
			{
				sendError(response, HttpServletResponse.SC_NOT_FOUND, "There is no application " + applicationName + ".");
				return;
			}
			// The old call in this session ends first, so its session is freed before the licence
			// count below.
			HttpSession old = request.getSession(false);
			if (old != null && ControllerData.get(old) != null)
				endCall(ControllerData.get(old), "a new call started in this session");
			// the licence grants a number of sessions: the calls under way each hold one
			if (TimeoutManager.getInstance().getSessionCount() >= LicenseInfo.getInstance().getNumberOfPorts())
			{
				sendError(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "All licensed sessions are in use.");
				return;
			}
			// A new call's query parameters go into session data, and the start element gets an
			// empty parameter table.
			cd = startCall(request, application);
		}
		else
		{
			HttpSession session = request.getSession(false);
			cd = session == null ? null : ControllerData.get(session);
			if (cd == null)
			{
				sendError(response, HttpServletResponse.SC_BAD_REQUEST, "No call is under way; start one with ?application=<name>.");
				return;
			}
			// Only follow-up requests pass their posted parameters to the element.
			parameters = parameters(request);
			// Removed so the element never sees the interaction log among its parameters.
			String vxmlLog = parameters.remove("lanrenor_vxmlLog");
			if (vxmlLog != null && !vxmlLog.isEmpty())
				cd.log(cd.getPageElement(), "interaction " + vxmlLog);
			// A hang-up ends the call before any element runs.
			if ("hangup".equals(parameters.get("lanrenor_action")))
			{
				endCall(cd, "the caller hung up");
				sendEndPage(response);
				return;
			}
		}
		// The session timeout is in seconds and the manager takes milliseconds: 1800 s gives
		// 1800000 ms.
		TimeoutManager.getInstance().touch(cd.getSessionId(), request.getSession().getMaxInactiveInterval() * 1000L);
		// Requests of one call run one at a time, so two submits cannot drive the same element
		// together.
		synchronized (cd)
		{
			runCall(cd, parameters, request, response);
		}
	}

	/**
	 * The request's parameters, each with its first value. The parts of a multipart post are
	 * parameters too, each part's bytes read in the request encoding of the call's current element
	 * (a recording's audio is kept byte for byte in ISO-8859-1).
	 */
	private static Hashtable<String, String> parameters(HttpServletRequest request) throws IOException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			// getParameter gives only the first value of a repeated name.
			parameters.put(name, request.getParameter(name));
		}
		String contentType = request.getContentType();
		// Lower-cased with Locale.ROOT, so the match does not depend on the server's locale.
		if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
		{
			Hashtable<String, String> parts = new Hashtable<String, String>();
			try
			{
				Charset encoding = Charset.forName(requestEncoding(request));
				for (Part part : request.getParts())
				{
					try (InputStream in = part.getInputStream())
					{
						// The first part of a name wins; parts then override ordinary parameters
						// of the same name at putAll.
						parts.putIfAbsent(part.getName(), new String(in.readAllBytes(), encoding));
					}
				}
			}
			catch (ServletException | ReflectiveOperationException e)
			{
				// Wrapped so the callers deal with a single exception type.
				throw new IOException(e);
			}
			parameters.putAll(parts);
		}
		return parameters;
	}

	/**
	 * The encoding the call's current element reads its submits in, else the request's own, else
	 * ISO-8859-1 (HTTP's default).
	 */
	private static String requestEncoding(HttpServletRequest request) throws ReflectiveOperationException
	{
		HttpSession session = request.getSession(false);
		ControllerData cd = session == null ? null : ControllerData.get(session);
		// A fresh element instance is built only to ask which encoding it reads in.
		LanrenorElement element = cd == null || cd.getCurrentElement() == null ? null : cd.getApplication().newElement(cd.getCurrentElement());
		String encoding = element instanceof VoiceElementBase ? ((VoiceElementBase) element).getRequestEncoding() : null;
		if (encoding == null)
			encoding = request.getCharacterEncoding();
		// ISO-8859-1 maps every byte to one char, so the bytes can be recovered exactly.
		return encoding == null ? "ISO-8859-1" : encoding;
	}

	private ControllerData startCall(HttpServletRequest request, LanrenorServerConfiguration application) throws IOException
	{
		HttpSession session = request.getSession(true);
		ControllerData cd = new ControllerData(session, application, request.getParameter("CALL_ANI"));
		for (Map.Entry<String, String> parameter : parameters(request).entrySet())
		{
			// Every other query parameter, CALL_ANI included, becomes session data under its own
			// name.
			if (!"application".equals(parameter.getKey()))
				cd.setSessionData(parameter.getKey(), parameter.getValue());
		}
		TimeoutManager.getInstance().addObserver(cd);
		cd.log(null, "call started");
		cd.setCurrentElement(application.getStartElement());
		return cd;
	}

	/**
	 * Runs the call's current element, and the ones its exits lead to, until a page is to be sent
	 * or the call ends.
	 */
	private void runCall(ControllerData cd, Hashtable<String, String> parameters, HttpServletRequest request,
			HttpServletResponse response) throws IOException
	{
		LanrenorServerConfiguration application = cd.getApplication();
		// encodeURL adds the session id when the browser keeps no cookie, so submits find the same
		// session.
		String submitURL = response.encodeURL(request.getContextPath() + request.getServletPath());
		String elementName = cd.getCurrentElement();
		try
		{
			while (elementName != null)
			{
				// A new element instance is built on each pass.
				LanrenorElement element = application.newElement(elementName);
				String next;
				if (element instanceof VoiceElementBase)
				{
					VoiceElementBase voiceElement = (VoiceElementBase) element;
					VoiceElementConfig config = application.getVoiceElementConfig(elementName);
					VMain vxml = newPage(cd);
					voiceElement.setSubmitURL(submitURL);
					// Set before the element builds its page, so later logs and the multipart
					// encoding refer to it.
					cd.setPageElement(elementName);
					String exitState = voiceElement.addXmlBody(vxml, parameters, new VoiceElementData(cd, config, vxml.getPreference()));
					// A null exit state means the element waits for input. The current element
					// stays the same, so the next submit returns to it.
					if (exitState == null)
					{
						sendPage(response, vxml, cd);
						return;
					}
					cd.log(elementName, "exit " + exitState);
					// With no next element the loop stops and the call ends below.
					next = config.getNextElement(exitState);
					cd.setCurrentElement(next);
					if (!vxml.isEmpty())
					{
						// the page plays first; its submit starts the next element
						sendPage(response, vxml, cd);
						return;
					}
				}
				else
				{
					ActionElementConfig config = (ActionElementConfig) application.getElementConfig(elementName);
					((ActionElementBase) element).doAction(elementName, new ActionElementData(cd, config));
					cd.log(elementName, "exit done");
					next = config.getNextElement("done");
					cd.setCurrentElement(next);
				}
				// Posted parameters belong only to the element that received them; the next one
				// starts with none.
				parameters = new Hashtable<String, String>();
				elementName = next;
			}
		}
		catch (Exception e)
		{
			// Any failure ends the call and answers 500 with the element's name.
			cd.log(elementName, "ERROR " + e);
			log("The element " + elementName + " of " + cd.getApplicationName() + " failed", e);
			endCall(cd, "an element failed");
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The element " + elementName + " failed: " + e.getMessage());
			return;
		}
		// Reached only when an exit led to no next element.
		endCall(cd, "the call flow ended");
		sendEndPage(response);
	}

	private VMain newPage(ControllerData cd)
	{
		VMain vxml = VMain.getNew(new VPreference(cd.getApplication().getBrowser()));
		vxml.setLanguage(cd.getDocumentLanguage());
		vxml.setEncoding(cd.getDocumentEncoding());
		vxml.setMaintainer(cd.getMaintainer());
		// When no voice name is set, the null value keeps this property out of the page.
		vxml.getProperties().add("Synthesize.voiceName", cd.getDocumentVoiceName());
		// every submit carries the interaction log, which the controller reads
		vxml.add("lanrenor_vxmlLog", "", true);
		return vxml;
	}

	private void sendPage(HttpServletResponse response, VMain vxml, ControllerData cd) throws IOException
	{
		// Overrides the UTF-8 set in service, and must come before getWriter. The XML declaration
		// uses the same encoding.
		response.setCharacterEncoding(cd.getDocumentEncoding());
		response.setContentType("text/xml");
		response.getWriter().print(vxml.toString());
		// Ended only after the page is written, so the caller still hears it.
		if (cd.isEnded())
			endCall(cd, "the element ended the call");
	}

	/**
	 * Ends the call and its session.
	 */
	private void endCall(ControllerData cd, String reason)
	{
		// Logged before the session is dropped from the timeout manager.
		cd.log(cd.getCurrentElement(), "call ended: " + reason);
		TimeoutManager.getInstance().remove(cd.getSessionId());
		TimeoutManager.getInstance().deleteObserver(cd);
		cd.endCall(true);
	}

	private static void sendEndPage(HttpServletResponse response) throws IOException
	{
		response.setContentType("text/xml");
		// The declared UTF-8 matches the encoding service sets for this response.
		response.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\">"
				+ "<form><block><exit/></block></form></vxml>\n");
	}

	/**
	 * An error page: the voice browser gets the error as an event, a reader its message.
	 */
	private static void sendError(HttpServletResponse response, int status, String message) throws IOException
	{
		response.setStatus(status);
		response.setContentType("text/xml");
		// The message is escaped, since application names and exception texts go into an
		// attribute.
		response.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\">"
				+ "<form><block><throw event=\"error.lanrenor\" message=\"" + StringEscapeUtils.escapeXml10(message) + "\"/></block></form></vxml>\n");
	}

	/**
	 * Wakes a request thread that the debugger suspended at a breakpoint.
	 */
	public synchronized void resumeThread()
	{
		// notifyAll needs the monitor, which the synchronized method holds.
		notifyAll();
	}
}
