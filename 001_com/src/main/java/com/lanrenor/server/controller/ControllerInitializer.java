/*
 * Runs the one-time server startup. It sets up the directory structure, loads global
 * configuration, then starts licensing, admin, logging, TLS defaults, property, communication and
 * adapter managers, browser discovery and the timeout manager, in that order. A failure in the
 * directory step or in the main block records a message and flag on Controller and stops, so later
 * steps never run. A failure while loading per-application configuration is only logged. In debug
 * mode a context service client is built from vxml.properties, whose entries are decrypted or
 * given defaults and stored as global data.
 */
package com.lanrenor.server.controller;

import com.lanrenor.core.voicebrowser.PluginManager;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.licensing.LicenseManager;
import com.lanrenor.server.licensing.LicenseRuntimeException;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.logger.LoggerManager;
import com.cisco.ccbu.infra.util.LogUtil;
import com.cisco.cvp.security.AESEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;

class ControllerInitializer
{
	/**
	 * Initializes the voicebrowser for use.
	 */
	private ControllerInitializer(String lanrenorHome)
	{
		// Initialize the directory structure
		try
		{
			// Must come first, since the global config file path read below comes from this
			// structure.
			DirectoryStructure.initialize(lanrenorHome);
		}
		catch (LanrenorException lanrenorException)
		{
			String initErrorMsg = lanrenorException.getMessage();

			System.out.println("\n*** " + initErrorMsg + " ***\n");

			Controller.errorOnInit = true;
			Controller.initErrorMsg = initErrorMsg;

			// Do not bother to try to initialize anything else
			return;
		}

		// Initialize global configuration
		String globalConfigFile = DirectoryStructure.getInstance().getGlobalConfigFile();

		try
		{
			// Initialize the global variables read from the global configuration file
			GlobalConfigLoader.setGlobalConfiguration(globalConfigFile);

			// Initialize the License Manager.
			LicenseManager.getInstance();

			// Initialize the admin plugin
			Admin.initializeGlobal();

			// start the logger
			LoggerManager.getInstance();

			// When the system property names a TLS protocol, a new context for it, using default
			// key and trust managers, becomes the JVM-wide default; any error there is ignored and
			// the existing default stays.
			String tlsProtocol = System.getProperty("https.client.protocol");
			if(tlsProtocol != null && tlsProtocol.length() != 0)
			{
				try 
				{
					SSLContext ctx;
					ctx = SSLContext.getInstance(tlsProtocol);
					ctx.init(null,  null,  null);
					SSLContext.setDefault(ctx);
				}
				catch(Exception e) {}
			}
			
			LanrenorServerConfiguration.initializeIVRPropManager();

			//Initialize the ContextService Client in debug mode
			if (EventFactory.isDebugMode()) 
				initializeContextService();
			else
			{
				LanrenorServerConfiguration.initializeIVRCommunicationClient();

				LanrenorServerConfiguration.initializeMicroAppMgr();
			}
			
			

			// Initialize the adapters
			LanrenorServerConfiguration.initializeVXMLManager();
			
			
			// Create the version file
			if ("Cisco Unified CVP VXML Server".equals("Cisco Unified CVP VXML Server"))
			{
				VersionFile.createVersionFile();
			}		

			// Discover available browsers
			PluginManager.getInstance().checkBrowsers();

			// Setup for the session mechanism
			TimeoutManager.getInstance().init(30);
		}
		catch (Throwable t)
		{
			String initErrorMsg = "An error occurred during initialization of Cisco Unified CVP VXML Server. " +
					"The error was: ";

			// A licensing failure uses its own message alone and sets the license page flag. A
			// server exception appends its message to the generic text. Any other throwable
			// appends only its class name.
			if (t instanceof LicenseRuntimeException)
			{
				initErrorMsg = t.getMessage();

				Controller.showLicensePage = true;
			}
			else if (t instanceof LanrenorException)
			{
				initErrorMsg = initErrorMsg + t.getMessage();
			}
			else
			{
				initErrorMsg = initErrorMsg + t.getClass().getName() + ": ";
			}

			StartUpErrorLog.logStartUpError(t, initErrorMsg, false);

			System.out.println("\n*** " + initErrorMsg + " ***\n");

			System.out.println("\n*** " + LogUtil.stackTrace(t) + " ***\n");

			Controller.errorOnInit = true;
			Controller.initErrorMsg = initErrorMsg;

			// Do not bother to try to initialize anything else
			return;
		}

		// Sets the shared conversion flag before starting the converter on its own thread, so
		// startup continues without waiting for it.
		if (GlobalConfigLoader.convertOldApps)
		{
			SettingsConverter.doConverting = true;

			new SettingsConverter().start();
		}

		// Initialize all of the application server configuration data
		try
		{
			LanrenorServerConfiguration.initializeAll();
		}
		catch (Throwable t)
		{
			StartUpErrorLog.logStartUpError(t, t.getMessage(), false);

			// A failure here is logged and initialization continues.
		}

		// Falls back to the IP address the license manager reads from the system when the
		// configuration names none.
		if (GlobalConfigLoader.IPToUse == null)
		{
			GlobalConfigLoader.IPToUse = LicenseManager.getInstance().getLicenseIpFromSystem();
		}
		
		
	}

	
	
	
	
	/**
	 * Does nothing when vxml.properties is absent from the global config path; a read error is
	 * printed and leaves the client uncreated.
	 */
	private void initializeContextService() {
		File vxmlPropertiesFile;
		Properties props;
		String configPath = DirectoryStructure.getInstance().getGlobalConfigPath();

		vxmlPropertiesFile = new File(configPath + "/vxml.properties");
		if(vxmlPropertiesFile.exists()) {
			props = new Properties();
			try (FileInputStream in = new FileInputStream(vxmlPropertiesFile)){
				props.load(in);
				setContextServicePropertiesAsGlobalData(props);
				LanrenorServerConfiguration.createContextServiceClient(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Each property passes through the same chain: decrypt when the key ends with ConnectionData,
	 * then fill a default for whichever recognized setting is empty, and no key matches more than
	 * one default. A failure on one key is printed and the loop moves on. For example, an empty
	 * "VXML.ContextService.maxRetries" is stored as "maxRetries" = "1".
	 */
	private void setContextServicePropertiesAsGlobalData(Properties props) {
		Iterator keys = props.keySet().iterator();
		while( keys.hasNext() ){
			Object key = keys.next();
			String value;
			try {
				value = (String) props.get(key);
				value = getDecryptedConnectionData(props, key, value);
				
				value = setDefaultMaxRetriesIfEmptyValue(key, value);
				
				
				value = setDefaultRequestTimeoutIfEmptyValue(key, value);
				
				value = setDefaultLabModeIfEmptyValue(key, value);
				
				
				value = setDefaultExecutorThreadPoolSizeIfEmptyValue(key, value);
				
				value = setDefaultHttpMaxConnectionsPerRouteIfEmptyValue(key, value);
				
				value = setDefaultStatsRetrievalTimeIfEmptyValue(key, value);
				
				
				
				LanrenorServerConfiguration.setGlobalData(removeVXMLPrefix(key.toString()), value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String setDefaultLabModeIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("labMode")
				&& StringUtils.isEmpty(value)) {
			value = String.valueOf(false);
		}
		return value;
	}

	private String setDefaultRequestTimeoutIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("requestTimeout")
				&& StringUtils.isEmpty(value)) {
			value = "2400";
		}
		return value;
	}

	private String setDefaultMaxRetriesIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("maxRetries")
				&& StringUtils.isEmpty(value)) {
			value = "1";
		}
		return value;
	}
	
	private String setDefaultExecutorThreadPoolSizeIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("executorThreadPoolSize")
				&& StringUtils.isEmpty(value)) {
			value = "50";
		}
		return value;
	}
	
	private String setDefaultHttpMaxConnectionsPerRouteIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("httpMaxConnectionsPerRoute")
				&& StringUtils.isEmpty(value)) {
			value = String.valueOf(50);
		}
		return value;
	}
	
	private String setDefaultStatsRetrievalTimeIfEmptyValue(Object key, String value) {
		if (((String) key).endsWith("statsLogInterval")
				&& StringUtils.isEmpty(value)) {
			value = String.valueOf("1800000");
		}
		return value;
	}
	
	/**
	 * Only non-empty values whose key ends with ConnectionData are decrypted; a decryption error
	 * reaches the caller's per-key catch.
	 */
	private String getDecryptedConnectionData(Properties props, Object key, String value) throws Exception {
		if (((String) key).endsWith("ConnectionData")
				&& StringUtils.isNotEmpty(value)) {

			String encryptedConnectionData = (String) props.get(key);
			value = AESEncryptor.decrypt(encryptedConnectionData);
		}
		return value;
	}

	/**
	 * Returns the key with the context service prefix removed, or an empty string when the key
	 * lacks the prefix.
	 */
	private String removeVXMLPrefix(String key) {
		String prefix = "VXML.ContextService.";
		return key.contains("VXML.ContextService.") ? key.replace("VXML.ContextService.", "") : "";
	}
	
	/**
	 * Set by the first doInitialization call and never cleared, so later calls do nothing, even
	 * after a startup that stopped part-way.
	 */
	private static ControllerInitializer initializer;
	
	public static void doInitialization(String lanrenorHome)
	{
		if (initializer == null)
			initializer = new ControllerInitializer(lanrenorHome);
	}
	

}
