package com.lanrenor.server.controller;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.lanrenor.server.management.stats.ContextServiceStatsCollector;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.cisco.cvp.ivr.IVRPropManager;
import com.cisco.cvp.ivr.IVRSocketClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server's configuration: the global data, the IVR client and call bookkeeping, the voice
 * browser adapters, and one instance per application found in the home. An application is
 * defined by {@code <home>/applications/<App>/application.xml}:
 * <pre>
 * &lt;application start="Welcome" language="en-US" encoding="UTF-8" browser="vxml21"
 *              maintainer="ops@example.com" default_audio_path="http://media.example.com/app/"&gt;
 *   &lt;element name="Welcome" class="com.lanrenor.server.voiceElement.audio.MAudio"&gt;...&lt;/element&gt;
 * &lt;/application&gt;
 * </pre>
 * start is required, the other attributes optional; the elements are described at
 * {@link ElementConfig} and {@link VoiceElementConfig}.
 */
public class LanrenorServerConfiguration
{
	/**
	 * How often the stale IVR calls are looked for.
	 */
	private static final long CALL_CLEANER_PERIOD_MSECS = 60000;

	/**
	 * Concurrent maps take no null keys or values, which is why the setters remove on null.
	 */
	private static final Map<String, String> globalData = new ConcurrentHashMap<String, String>();

	/**
	 * Keyed by the application's folder name.
	 */
	private static final Map<String, LanrenorServerConfiguration> applications = new ConcurrentHashMap<String, LanrenorServerConfiguration>();

	private static IVRSocketClient ivrClient;

	private static Timer callCleaner;

	private static ArrayList<String> adapters = new ArrayList<String>();

	private static final JsEnginePool jsEnginePool = new JsEnginePool();

	private final String applicationName;

	private String startElement;

	private String language;

	private String encoding;

	private String browser;

	private String maintainer;

	private String defaultAudioPath;

	/**
	 * Written only while load runs, then only read; an instance is shared once it is put in
	 * applications.
	 */
	private final Map<String, Class<?>> elementClasses = new HashMap<String, Class<?>>();

	private final Map<String, ElementConfig> elementConfigs = new HashMap<String, ElementConfig>();

	private final Map<String, Object> applicationData = new ConcurrentHashMap<String, Object>();

	LanrenorServerConfiguration(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/**
	 * Reads and checks an application's definition.
	 */
	static LanrenorServerConfiguration load(File folder) throws LanrenorException
	{
		LanrenorServerConfiguration app = new LanrenorServerConfiguration(folder.getName());
		File file = new File(folder, "application.xml");
		List<String> errors = new ArrayList<String>();
		try
		{
			// A parse failure or a class that cannot be loaded aborts the whole application at
			// once; validation errors instead collect in errors so they are reported together.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			// An absent start attribute gives "", which then fails the start element check below.
			app.startElement = root.getAttribute("start");
			app.language = attribute(root, "language", null);
			app.encoding = attribute(root, "encoding", "UTF-8");
			app.browser = attribute(root, "browser", VPreference.DEFAULT_BROWSER_TYPE);
			app.maintainer = attribute(root, "maintainer", null);
			app.defaultAudioPath = attribute(root, "default_audio_path", null);
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
			{
				// Only direct children named element count; text, comments and other tags are
				// skipped.
				if (node instanceof Element && "element".equals(node.getNodeName()))
					app.addElement((Element) node, errors);
			}
		}
		catch (Exception e)
		{
			throw new LanrenorException("The application " + app.applicationName + " could not be read from " + file + ": " + e, e);
		}
		// Checked after all elements are read, so start may name an element defined further down.
		if (!app.elementConfigs.containsKey(app.startElement))
			errors.add("The start element \"" + app.startElement + "\" is not defined.");
		if (!errors.isEmpty())
			throw new LanrenorException("The application " + app.applicationName + " is not valid: " + String.join("; ", errors));
		return app;
	}

	private static String attribute(Element xml, String name, String defaultValue)
	{
		return xml.hasAttribute(name) ? xml.getAttribute(name) : defaultValue;
	}

	private void addElement(Element xml, List<String> errors) throws Exception
	{
		String name = xml.getAttribute("name");
		// The class needs a no-argument constructor; this instance only supplies its settings for
		// the config and is then dropped.
		Class<?> elementClass = Class.forName(xml.getAttribute("class"));
		Object element = elementClass.getDeclaredConstructor().newInstance();
		ElementConfig config;
		if (element instanceof VoiceElementBase)
			config = new VoiceElementConfig(xml, ((LanrenorElement) element).getSettings());
		else if (element instanceof ActionElementBase)
			config = new ActionElementConfig(xml, ((LanrenorElement) element).getSettings());
		else
			throw new LanrenorException(elementClass.getName() + " is neither a voice nor an action element");
		errors.addAll(config.validate());
		// A later element with the same name replaces the earlier one.
		elementClasses.put(name, elementClass);
		elementConfigs.put(name, config);
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getStartElement()
	{
		return startElement;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public String getBrowser()
	{
		return browser;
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
	 * A new instance of the element; null when the application has no such element.
	 */
	public LanrenorElement newElement(String elementName) throws ReflectiveOperationException
	{
		Class<?> elementClass = elementClasses.get(elementName);
		// A new instance on every call, so elements keep no state between calls.
		return elementClass == null ? null : (LanrenorElement) elementClass.getDeclaredConstructor().newInstance();
	}

	public ElementConfig getElementConfig(String elementName)
	{
		return elementConfigs.get(elementName);
	}

	/**
	 * Data kept for the application across its calls; null when it is not set.
	 */
	public Object getApplicationData(String name)
	{
		return applicationData.get(name);
	}

	/**
	 * Sets application data; null removes it.
	 */
	public void setApplicationData(String name, Object value)
	{
		if (value == null)
			applicationData.remove(name);
		else
			applicationData.put(name, value);
	}

	/**
	 * The element's configuration when it is a voice element, else null.
	 */
	public VoiceElementConfig getVoiceElementConfig(String elementName)
	{
		ElementConfig config = elementConfigs.get(elementName);
		return config instanceof VoiceElementConfig ? (VoiceElementConfig) config : null;
	}

	/**
	 * The application of that name; null when there is none.
	 */
	public static LanrenorServerConfiguration getApplication(String name)
	{
		// ConcurrentHashMap.get throws on a null key, hence the check.
		return name == null ? null : applications.get(name);
	}

	/**
	 * Sets a global value; null removes it.
	 */
	public static void setGlobalData(String name, String value)
	{
		if (value == null)
			globalData.remove(name);
		else
			globalData.put(name, value);
	}

	public static Object getGlobalData(String name)
	{
		return globalData.get(name);
	}

	/**
	 * The JavaScript engines that elements share.
	 */
	public static JsEnginePool getJsEnginePool()
	{
		return jsEnginePool;
	}

	public static void initializeIVRPropManager()
	{
		IVRPropManager.init();
	}

	/**
	 * Creates the client that talks to the call server; it listens on the IVR port.
	 */
	public static void initializeIVRCommunicationClient() throws Exception
	{
		ivrClient = new IVRSocketClient();
		ivrClient.init();
	}

	/**
	 * Starts the IVR call bookkeeping: the timer that drops stale calls from
	 * {@link Controller#sessionMapIVR}.
	 */
	public static void initializeMicroAppMgr()
	{
		callCleaner = new Timer("IVR call session cleaner", true);
		// First run one period after start, then every 60 s; a daemon timer, so it does not keep
		// the JVM running.
		callCleaner.schedule(new CallSessionCleanerThread(), CALL_CLEANER_PERIOD_MSECS, CALL_CLEANER_PERIOD_MSECS);
	}

	/**
	 * Initializes the adapters: the voice browser gateways found in the home.
	 */
	public static void initializeVXMLManager()
	{
		adapters = DirectoryStructure.getInstance().getAllAvailableGateways();
		SvcMgrUtil.trace("MESSAGE", "Gateway adapters: " + adapters);
	}

	/**
	 * Creates the context-service client and logs its statistics every statsLogInterval ms.
	 */
	public static void createContextServiceClient(boolean debugMode)
	{
		// Called for its side effect of creating the client.
		ContextServiceClientManager.getInstance();
		// The default 1800000 ms is 30 minutes. A non-numeric value throws NumberFormatException
		// here, and zero or a negative one makes scheduleAtFixedRate throw
		// IllegalArgumentException.
		long interval = Long.parseLong(globalData.getOrDefault("statsLogInterval", "1800000"));
		// A daemon thread, so the statistics task does not keep the JVM running.
		Executors.newSingleThreadScheduledExecutor(r ->
		{
			Thread t = new Thread(r, "Context service statistics");
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(new ContextServiceStatsCollector(), interval, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Loads the applications: each folder under the home's applications folder is one. An
	 * application that is not valid is left out, and the reason logged; the others still load.
	 */
	public static void initializeAll() throws LanrenorException
	{
		// Null when the applications folder is missing; then nothing loads and nothing is thrown.
		File[] folders = new File(DirectoryStructure.getInstance().getApplicationsPath()).listFiles(File::isDirectory);
		if (folders == null)
			return;
		List<String> failures = new ArrayList<String>();
		for (File folder : folders)
		{
			try
			{
				// Each application is added as soon as it loads, so those that load stay available
				// even though the method throws at the end.
				applications.put(folder.getName(), load(folder));
			}
			catch (LanrenorException e)
			{
				StartUpErrorLog.logStartUpError(e, e.getMessage(), true);
				failures.add(e.getMessage());
			}
		}
		SvcMgrUtil.trace("MESSAGE", "Applications: " + applications.keySet());
		// One line per failed application.
		if (!failures.isEmpty())
			throw new LanrenorException(String.join(System.lineSeparator(), failures));
	}

	/**
	 * The configuration of the call's application, or null.
	 */
	public static LanrenorServerConfiguration get(ControllerData cd)
	{
		return cd == null ? null : applications.get(cd.getApplicationName());
	}

	/**
	 * Takes the call's data out of its session.
	 */
	public void removeFromSession(HttpSession session)
	{
		session.removeAttribute(ControllerData.SESSION_KEY);
	}
}
