/*
 * Keeps one lazily created manager that builds a Context Service connector client from the
 * server's global configuration data, tracks the connector's state and reloads or rebuilds the
 * client when the properties change. The constructor hands init() to a single-thread executor, so
 * the client is created off the caller's thread. A StateChangeListener records each state change
 * and drops the client reference on UNREGISTERED. refreshConnetionData compares PropertyManager
 * values with the stored global data, stores any change, and then initializes, destroys or updates
 * the client. state is guarded by synchronized accessors, but client and the executor fields are
 * shared across threads without a lock.
 */
package com.lanrenor.server.management;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.logger.EventFactory;
import com.cisco.ccbu.infra.properties.PropertyManager;
import com.cisco.cvp.security.AESEncryptor;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.connector.ConnectorConfiguration;
import com.cisco.thunderhead.connector.info.ConnectorInfo;
import com.cisco.thunderhead.connector.info.ConnectorInfoImpl;
import com.cisco.thunderhead.connector.states.ConnectorState;
import com.cisco.thunderhead.connector.states.ConnectorStateListener;
import com.cisco.thunderhead.connector.updates.ReloadListener;
import com.cisco.thunderhead.errors.ApiException;
import com.cisco.thunderhead.plugin.ConnectorFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class ContextServiceClientManager {

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a
	 * reference to a partly constructed manager.
	 */
	private static volatile ContextServiceClientManager INSTANCE;
	/**
	 * Changed only through setState, which is called by the listener, the creation task and
	 * closeContextServiceClient.
	 */
	private ConnectorState state = ConnectorState.UNREGISTERED;
	private ContextServiceClient client;
	private ConnectorStateListener stateChangeListener;
	private ExecutorService clientCreationService;
	/**
	 * Handle of the most recent creation task; createContextServiceClient submits a new task only
	 * when this is null or done.
	 */
	private Future<?> future;

	/**
	 * Returns before init has run, so client can still be null right after getInstance; callers
	 * should check isRegistered before using it.
	 */
	private ContextServiceClientManager() {
		createContextServiceClient();
	}

	/**
	 * Does nothing when no connection data is stored, leaving client as it was. Otherwise each
	 * optional setting is read from global data and falls back to a default when blank. A
	 * non-numeric value makes Integer.parseInt throw, which lands in the Throwable branch, so the
	 * client is never initialized.
	 */
	private void init() {
		ConnectorConfiguration configuration = new ConnectorConfiguration();
		String connectionData = (String) LanrenorServerConfiguration
				.getGlobalData("ConnectionData");
		if (StringUtils.isNotBlank(connectionData)) {
			try {
				String requestTimeout = (String) LanrenorServerConfiguration
						.getGlobalData("requestTimeout");

				if (StringUtils.isBlank(requestTimeout)) {
					configuration.addProperty("REQUEST_TIMEOUT", 10000);
				} else {
					configuration.addProperty("REQUEST_TIMEOUT",
							Integer.parseInt(requestTimeout));
				}

				String retries = (String) LanrenorServerConfiguration
						.getGlobalData("maxRetries");

				if (StringUtils.isBlank(retries)) {
					configuration.addProperty("RETRIES", 1);
				} else {
					configuration.addProperty("RETRIES",
							Integer.parseInt(retries));
				}

				String labMode = (String) LanrenorServerConfiguration
						.getGlobalData("labMode");

				if (StringUtils.isBlank(labMode)) {
					configuration.addProperty("LAB_MODE", false);
				} else {
					configuration.addProperty("LAB_MODE",
							Boolean.parseBoolean(labMode));
				}

				String executorThreadPoolSize = (String) LanrenorServerConfiguration
						.getGlobalData("executorThreadPoolSize");
				if (StringUtils.isBlank(executorThreadPoolSize)) {
					configuration.addProperty("EXECUTOR_THREAD_POOL_SIZE",
							"50");
				} else {
					configuration.addProperty("EXECUTOR_THREAD_POOL_SIZE",
							Integer.parseInt(executorThreadPoolSize));
				}

				String httpMaxConnectionPerRoute = (String) LanrenorServerConfiguration
						.getGlobalData("httpMaxConnectionsPerRoute");
				if (StringUtils.isBlank(httpMaxConnectionPerRoute)) {
					configuration.addProperty("HTTP_MAX_CONNECTIONS_PER_ROUTE",
							50);
				} else {
					configuration.addProperty("HTTP_MAX_CONNECTIONS_PER_ROUTE",
							Integer.parseInt(httpMaxConnectionPerRoute));
				}

				String proxy = (String) LanrenorServerConfiguration
						.getGlobalData("proxyURL");

				// The proxy reaches the SDK through a JVM system property rather than the
				// configuration object; clearing it when blank keeps an earlier proxy from
				// lingering.
				if (StringUtils.isBlank(proxy)) {
					System.clearProperty("contextservice.proxyURL");
				} else {
					System.setProperty("contextservice.proxyURL", proxy);
				}
				client = ConnectorFactory
						.getConnector(ContextServiceClient.class);

				// The listener is attached before client.init so that state transitions raised
				// during initialization are recorded.
				stateChangeListener = new StateChangeListener();
				client.addStateListener(stateChangeListener);
				SvcMgrUtil.trace("MESSAGE", "ExecutorThreadPoolSize : "
						+ (String) PropertyManager
								.getProperty("VXML.ContextService.executorThreadPoolSize"));
				SvcMgrUtil.trace(
						"MESSAGE",
						"MaxAllowedConnections : "
								+ (String) PropertyManager
										.getProperty("VXML.ContextService.httpMaxConnectionsPerRoute"));

				ConnectorInfo connectorInfo = new ConnectorInfoImpl(
						InetAddress.getLocalHost().getHostName());

				client.init(connectionData, connectorInfo, configuration);

				SvcMgrUtil.trace("MESSAGE", "Context Service Client status: "
						+ client.getStatus());
			} catch (ApiException e) {
				// On an API failure the listener added above is detached, so the failed client no
				// longer updates this manager's state.
				client.removeStateListener(stateChangeListener);
				String errorMessage = "Context service client object creation failed.";
				EventFactory.handleGlobalSystemError(errorMessage, e);
			} catch (Throwable e) {
				String errorMessage = "Context service client object creation failed.";
				EventFactory.handleGlobalSystemError(errorMessage, e);
			}
		} else {
			if (SvcMgrUtil.getSvcMgr().willTrace(1))
				SvcMgrUtil.trace("MESSAGE",
						"Context Service connection data absent");
		}

	}

	/**
	 * The first call creates the manager and, through the constructor, starts asynchronous client
	 * creation; later calls return the same instance.
	 */
	public static ContextServiceClientManager getInstance() {
		if (INSTANCE == null) {
			synchronized (ContextServiceClientManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new ContextServiceClientManager();
				}
			}
		}
		return INSTANCE;
	}

	public synchronized ConnectorState getState() {
		return state;
	}

	public ContextServiceClient getContextServiceClient() {
		return client;
	}

	private class StateChangeListener implements ConnectorStateListener {

		public void stateChanged(ConnectorState previousState,
				ConnectorState newState) {

			// State is stored first, so the UNREGISTERED check below reads the value just set.
			setState(newState);
			if (SvcMgrUtil.getSvcMgr().willTrace(1))
				SvcMgrUtil.trace("MESSAGE",
						"Context Service state changed from  " + previousState
								+ " to " + newState);
			if (state == ConnectorState.UNREGISTERED) {
				// Dropping the reference makes isRegistered false and sends the next
				// refreshConnetionData through init.
				client = null;
			}
		}
	}

	/**
	 * Only traces the outcome of updateAndReloadConfigAsync; it changes no state.
	 */
	private class ReloadProperties implements ReloadListener {
		public void reloadCompleted(String sdkVersionNumber) {
			SvcMgrUtil.trace("MESSAGE",
					"context service properties reloaded successfully ");
		}

		public void reloadFailed(String sdkVersionNumber, Exception ex) {
			SvcMgrUtil.trace("MESSAGE",
					"Failed to reload the context service properties with exception :"
							+ ex.getMessage());
		}
	}

	/**
	 * This method sets the connector state.
	 * 
	 * @param state
	 *            of the connector
	 */

	private synchronized void setState(ConnectorState state) {
		this.state = state;
	}

	/**
	 * A null connection data property means nothing to refresh. An empty string means the
	 * connection data was removed; it is kept as "" without decryption. Any exception, including
	 * one from decryption or from resolving the host name, is caught and reported here.
	 */
	public void refreshConnetionData() throws UnknownHostException {

		try {
			String newConnectionData = (String) PropertyManager
					.getProperty("VXML.ContextService.ConnectionData");

			if (newConnectionData == null) {
				return;
			}

			String decryptedConnData = "";
			if (!newConnectionData.equals("")) {

				decryptedConnData = AESEncryptor.decrypt(newConnectionData);

			}

			String newMaxRetries = (String) PropertyManager
					.getProperty("VXML.ContextService.maxRetries");

			String newRequestTimeout = (String) PropertyManager
					.getProperty("VXML.ContextService.requestTimeout");

			String newLabMode = (String) PropertyManager
					.getProperty("VXML.ContextService.labMode");

			String proxy = (String) PropertyManager
					.getProperty("VXML.ContextService.proxyURL");

			String oldProxy = null;
			String oldConnectionData = (String) LanrenorServerConfiguration
					.getGlobalData("ConnectionData");

			String oldMaxRetries = (String) LanrenorServerConfiguration
					.getGlobalData("maxRetries");

			String oldReqTimeOut = (String) LanrenorServerConfiguration
					.getGlobalData("requestTimeout");

			String oldLabMode = (String) LanrenorServerConfiguration
					.getGlobalData("labMode");

			if (LanrenorServerConfiguration.getGlobalData("proxyURL") != null) {
				oldProxy = (String) LanrenorServerConfiguration
						.getGlobalData("proxyURL");
			}

			boolean isPropChanged = false;

			isPropChanged = checkContextServicePropertiesChanged(
					decryptedConnData, newMaxRetries, newRequestTimeout,
					newLabMode, proxy, oldConnectionData, oldMaxRetries,
					oldReqTimeOut, oldLabMode, oldProxy);

			// Example: the old stored data is "abc" and the new property is "". The change is
			// detected, the empty value is stored, and because client is non-null the connector is
			// destroyed.
			if (isPropChanged) {
				// Values are stored before init may be called below, because init reads them back
				// from global data.
				LanrenorServerConfiguration.setGlobalData("ConnectionData",
						decryptedConnData);
				LanrenorServerConfiguration.setGlobalData("maxRetries",
						newMaxRetries);
				LanrenorServerConfiguration.setGlobalData("requestTimeout",
						newRequestTimeout);
				LanrenorServerConfiguration.setGlobalData("labMode", newLabMode);
				LanrenorServerConfiguration.setGlobalData("proxyURL", proxy);

				if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
					SvcMgrUtil.trace("MESSAGE", "Old request timeout is  : "
							+ oldReqTimeOut);
					SvcMgrUtil.trace("MESSAGE", "Old Max Retries  is  : "
							+ oldMaxRetries);
					SvcMgrUtil.trace("MESSAGE", "Old Lab Mode   : "
							+ Boolean.parseBoolean(oldLabMode));
					SvcMgrUtil.trace("MESSAGE",
							"Old proxy address used  : " + oldProxy);

					SvcMgrUtil.trace("MESSAGE", "New request timeout is  : "
							+ newRequestTimeout);
					SvcMgrUtil.trace("MESSAGE", "New Max Retries  is  : "
							+ newMaxRetries);
					SvcMgrUtil.trace("MESSAGE", "New Lab mode   : "
							+ Boolean.parseBoolean(newLabMode));
					SvcMgrUtil.trace("MESSAGE",
							"New proxy address used  : " + proxy);
				}

				if (StringUtils.isBlank(proxy)) {
					System.clearProperty("contextservice.proxyURL");
				} else {
					System.setProperty("contextservice.proxyURL", proxy);
				}

				ReloadProperties reloadProp = new ReloadProperties();

				ConnectorInfo connectorInfo = new ConnectorInfoImpl(
						InetAddress.getLocalHost().getHostName());

				// The reload configuration carries only timeout, retries and lab mode. Timeout and
				// retries are passed as the raw strings, and lab mode is parsed to a boolean.
				ConnectorConfiguration configuration = new ConnectorConfiguration();
				configuration.setProperty("REQUEST_TIMEOUT", newRequestTimeout);
				configuration.setProperty("LAB_MODE",
						Boolean.parseBoolean(newLabMode));
				configuration.setProperty("RETRIES", newMaxRetries);

				// client is null if creation never succeeded or the listener saw UNREGISTERED.
				if (client == null) {
					SvcMgrUtil.trace("MESSAGE",
							"Client is null.. initialize teh connector");
					init();
				}

				else if (decryptedConnData.equals("")) {
					SvcMgrUtil
							.trace("MESSAGE",
									"Connection Data is null.. Destroy the connector");
					client.destroy();
				} else {
					SvcMgrUtil.trace("MESSAGE", "Updating the connector");
					client.updateAndReloadConfigAsync(decryptedConnData,
							connectorInfo, configuration, reloadProp);
				}
			}

			else {
				SvcMgrUtil
						.trace("MESSAGE",
								"Reload didn't happen as none of the Context Service Property was modified");
			}
		} catch (Exception e) {
			String errorMessage = "Context service client object destroy failed due to an exception while decrypting connection data.";
			EventFactory.handleGlobalSystemError(errorMessage, e);
		}
	}

	/**
	 * Stored connection data is the decrypted form, so both sides of the comparison are plain
	 * text. Proxies are compared null-safely: new "a" with old null is a change, while both null
	 * is not. The other new values are dereferenced directly, so a null among them throws
	 * NullPointerException, which the caller catches and reports.
	 */
	private boolean checkContextServicePropertiesChanged(
			String decryptedConnData, String newMaxRetries,
			String newRequestTimeout, String newLabMode, String proxy,
			String oldConnectionData, String oldMaxRetries,
			String oldReqTimeOut, String oldLabMode, String oldProxy) {

		boolean isPropChanged;
		if (proxy != null) {

			isPropChanged = (oldProxy == null) || !(oldProxy.equals(proxy));
		} else {
			isPropChanged = oldProxy != null;
		}

		if (!(newMaxRetries.equals(oldMaxRetries))
				|| !(newRequestTimeout.equals(oldReqTimeOut))
				|| !(newLabMode.equals(oldLabMode))
				|| !(decryptedConnData.equals(oldConnectionData))) {

			isPropChanged = true;
		}

		return isPropChanged;
	}

	/**
	 * A new task is submitted only when no earlier one is still pending, so overlapping creations
	 * are avoided.
	 */
	private void createContextServiceClient() {

		if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
			SvcMgrUtil.trace("MESSAGE",
					"Trying to create context service client");
		}

		try {
			if (future == null || future.isDone()) {
				clientCreationService = Executors
						.newSingleThreadExecutor();
				future = clientCreationService.submit(new Runnable() {

					public void run() {
						// An existing client is only marked UNREGISTERED here; it is neither
						// destroyed nor cleared before init replaces it.
						if (client != null) {
							try {
								setState(ConnectorState.UNREGISTERED);
							} catch (Exception e) {
								String errorMessage = "Context service client object destroy failed.";
								EventFactory.handleGlobalSystemError(
										errorMessage, e);
							}
						}
						init();
						// The task shuts down its own executor as its last step and clears the
						// field, so closeContextServiceClient finds nothing left to stop.
						clientCreationService.shutdownNow();
						clientCreationService = null;
					}
				});
			}
		} catch (Exception e) {
			String errorMessage = "Context service client creation :: Exception while creation client.";
			EventFactory.handleGlobalSystemError(errorMessage, e);
		}
	}

	/**
	 * Both conditions are needed, because the listener may have cleared client while state still
	 * reads REGISTERED, or the reverse during creation.
	 */
	public boolean isRegistered() {
		//Check if the client is registered. 
		if (getState() == ConnectorState.REGISTERED && client != null) {
			return true;
		}
		return false;

	}
	
	/**
	 * Interrupts a creation task that is still pending, then marks the connector UNREGISTERED; the
	 * client reference itself is left as it is.
	 */
	public void closeContextServiceClient() {
		// The creation task clears the executor once it has finished
		if (clientCreationService != null) {
			clientCreationService.shutdownNow();
		}
		setState(ConnectorState.UNREGISTERED);
	}
}
