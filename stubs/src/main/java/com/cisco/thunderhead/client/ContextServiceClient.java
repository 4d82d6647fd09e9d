/*
 * Stand-in for the outside context-service SDK (no registry serves it): a client of the in-memory
 * store (MemoryStore, shared by all clients). init registers it (listeners hear UNREGISTERED ->
 * REGISTERED) and puts up the JMX MBean com.cisco.context:type=ContextServiceClient, whose no-arg
 * operations statsSummary and resetStats report and clear this client's request counts; destroy
 * undoes both. Requests on a client that is not registered fail with IllegalStateException.
 */
package com.cisco.thunderhead.client;

import com.cisco.thunderhead.connector.ConnectorConfiguration;
import com.cisco.thunderhead.connector.info.ConnectorInfo;
import com.cisco.thunderhead.connector.states.ConnectorState;
import com.cisco.thunderhead.connector.states.ConnectorStateListener;
import com.cisco.thunderhead.connector.updates.ReloadListener;
import com.cisco.thunderhead.errors.ApiException;
import com.cisco.thunderhead.pod.Pod;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class ContextServiceClient
{
	private static final String MBEAN_NAME = "com.cisco.context:type=ContextServiceClient";
	private static final String VERSION = "in-memory stand-in";
	private static final Logger LOG = Logger.getLogger(ContextServiceClient.class.getName());
	/** The client whose statistics the MBean shows; guarded by ContextServiceClient.class. */
	private static ContextServiceClient mbeanOwner;

	private final List<ConnectorStateListener> listeners = new CopyOnWriteArrayList<ConnectorStateListener>();
	private final Stats stats = new Stats();
	private ConnectorState state = ConnectorState.UNREGISTERED;
	private volatile String connectionData;
	private volatile ConnectorConfiguration configuration;

	public void addStateListener(ConnectorStateListener listener)
	{
		listeners.add(listener);
	}

	public void removeStateListener(ConnectorStateListener listener)
	{
		listeners.remove(listener);
	}

	public void init(String connectionData, ConnectorInfo info, ConnectorConfiguration configuration) throws ApiException
	{
		if (connectionData == null || connectionData.isBlank())
		{
			throw new ApiException("No connection data");
		}
		this.connectionData = connectionData;
		this.configuration = configuration;
		try
		{
			registerMBean();
		}
		catch (JMException e)
		{
			ApiException failure = new ApiException("Cannot register the statistics MBean");
			failure.initCause(e);
			throw failure;
		}
		LOG.info("Context service client on " + info + " registered, configuration " + configuration);
		changeState(ConnectorState.REGISTERED);
	}

	public synchronized ConnectorState getStatus()
	{
		return state;
	}

	public void destroy()
	{
		unregisterMBean();
		changeState(ConnectorState.UNREGISTERED);
	}

	/** Takes the new settings on another thread, then tells the listener. */
	public void updateAndReloadConfigAsync(String connectionData, ConnectorInfo info, ConnectorConfiguration configuration,
			ReloadListener listener)
	{
		Thread reload = new Thread(() ->
		{
			if (connectionData == null || connectionData.isBlank())
			{
				listener.reloadFailed(VERSION, new ApiException("No connection data"));
				return;
			}
			this.connectionData = connectionData;
			this.configuration = configuration;
			listener.reloadCompleted(VERSION);
		}, "context-service-reload");
		reload.setDaemon(true);
		reload.start();
	}

	/**
	 * This stub keeps writes in the process-wide MemoryStore, so data is lost when the JVM exits;
	 * the public SDK client sends them to the hosted Context Service instead.
	 */
	public ClientResponse create(Pod pod)
	{
		return request(stats.creates, () -> new ClientResponse(MemoryStore.create(pod)));
	}

	public ClientResponse update(Pod pod)
	{
		return request(stats.updates, () -> new ClientResponse(MemoryStore.update(pod)));
	}

	/** A POD or customer by bare id or by a path ending in the id (Pod.getRelURL); null if unknown. */
	public <T> T get(Class<T> type, String id)
	{
		return request(stats.gets, () -> MemoryStore.get(type, id));
	}

	public <T> List<T> search(Class<T> type, SearchParameters parameters, Operation operation)
	{
		return request(stats.searches, () -> MemoryStore.search(type, parameters, operation));
	}

	@Override
	public String toString()
	{
		return "ContextServiceClient[" + getStatus() + ", connection data " + (connectionData == null ? "unset" : "set") + "]";
	}

	private <T> T request(AtomicLong counter, Supplier<T> work)
	{
		counter.incrementAndGet();
		try
		{
			if (getStatus() != ConnectorState.REGISTERED)
			{
				throw new IllegalStateException("The context service client is not registered");
			}
			return work.get();
		}
		catch (RuntimeException e)
		{
			stats.failures.incrementAndGet();
			throw e;
		}
	}

	private void changeState(ConnectorState newState)
	{
		ConnectorState previous;
		synchronized (this)
		{
			previous = state;
			state = newState;
		}
		if (previous != newState)
		{
			for (ConnectorStateListener listener : listeners)
			{
				listener.stateChanged(previous, newState);
			}
		}
	}

	private void registerMBean() throws JMException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(MBEAN_NAME);
		synchronized (ContextServiceClient.class)
		{
			if (server.isRegistered(name))
			{
				server.unregisterMBean(name);
			}
			server.registerMBean(new StandardMBean(stats, StatsMBean.class), name);
			mbeanOwner = this;
		}
	}

	private void unregisterMBean()
	{
		synchronized (ContextServiceClient.class)
		{
			if (mbeanOwner != this)
			{
				return;
			}
			mbeanOwner = null;
			try
			{
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN_NAME));
			}
			catch (JMException e)
			{
				LOG.log(Level.FINE, "Statistics MBean already gone", e);
			}
		}
	}

	/** The MBean's operations; public only because JMX requires it. */
	public interface StatsMBean
	{
		String statsSummary();

		void resetStats();
	}

	private static class Stats implements StatsMBean
	{
		final AtomicLong creates = new AtomicLong();
		final AtomicLong updates = new AtomicLong();
		final AtomicLong gets = new AtomicLong();
		final AtomicLong searches = new AtomicLong();
		final AtomicLong failures = new AtomicLong();
		volatile Instant since = Instant.now();

		@Override
		public String statsSummary()
		{
			long total = creates.get() + updates.get() + gets.get() + searches.get();
			return "requests=" + total + " (create=" + creates + ", update=" + updates + ", get=" + gets + ", search="
					+ searches + "), failed=" + failures + ", since " + since;
		}

		@Override
		public void resetStats()
		{
			creates.set(0);
			updates.set(0);
			gets.set(0);
			searches.set(0);
			failures.set(0);
			since = Instant.now();
		}
	}
}
