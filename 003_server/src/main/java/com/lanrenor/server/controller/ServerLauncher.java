package com.lanrenor.server.controller;

import java.io.File;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the server in embedded Tomcat: the {@link Controller} servlet at
 * {@code http://localhost:<port>/lanrenor/Server}, with JNDI naming and the resources of
 * {@code <home>/conf/context.xml}. Settings (system properties): {@code lanrenor.home} (default:
 * the repository's home folder) and {@code lanrenor.port} (default 8080).
 */
public class ServerLauncher
{
	public static final String CONTEXT_PATH = "/lanrenor";

	public static void main(String[] args) throws Exception
	{
		String home = System.getProperty("lanrenor.home");
		if (home == null)
			home = new File("home").isDirectory() ? "home" : "../home";
		// await blocks the main thread until the server is shut down.
		start(home, Integer.getInteger("lanrenor.port", 8080)).getServer().await();
	}

	/**
	 * Starts Tomcat on the port (0 picks a free one) and returns it.
	 */
	public static Tomcat start(String home, int port) throws Exception
	{
		// Canonical, so the property and Tomcat's folders hold one absolute path whatever the
		// working directory.
		File homeDir = new File(home).getCanonicalFile();
		// Set even when it was given, so later readers of lanrenor.home get the canonical path.
		System.setProperty("lanrenor.home", homeDir.getPath());

		Tomcat tomcat = new Tomcat();
		// Tomcat's work files go under the home, not under the current folder.
		tomcat.setBaseDir(new File(homeDir, "work").getPath());
		tomcat.setPort(port);
		// Creates the connector; without this call Tomcat would listen on no port.
		tomcat.getConnector();
		// Naming must be on before the context starts, so the java:comp/env resources of
		// context.xml can be looked up.
		tomcat.enableNaming();

		File docBase = new File(homeDir, "webapp");
		// The document base must exist for the context to start.
		docBase.mkdirs();
		Context context = tomcat.addContext(CONTEXT_PATH, docBase.getPath());
		// the web application sees the launcher's classes (naming, mail, JDBC), also under exec:java
		context.setParentClassLoader(ServerLauncher.class.getClassLoader());
		// calls do not outlive the server: no sessions are saved at stop
		StandardManager sessions = new StandardManager();
		sessions.setPathname(null);
		context.setManager(sessions);
		File contextXml = new File(homeDir, "conf/context.xml");
		// Without the file, the context starts with no container resources and no ContextConfig.
		if (contextXml.isFile())
		{
			context.setConfigFile(contextXml.toURI().toURL());
			// reads the config file's resources; there is no web.xml, nor any jar to scan
			((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
			ContextConfig contextConfig = new ContextConfig();
			contextConfig.setDefaultWebXml(Constants.NoDefaultWebXml);
			context.addLifecycleListener(contextConfig);
		}

		Wrapper controller = Tomcat.addServlet(context, "Controller", new Controller());
		// The Controller is created and initialized when Tomcat starts, not at the first call.
		controller.setLoadOnStartup(1);
		// the recording elements post their audio as multipart/form-data
		controller.setMultipartConfigElement(new MultipartConfigElement(""));
		context.addServletMappingDecoded("/Server", "Controller");

		tomcat.start();
		return tomcat;
	}
}
