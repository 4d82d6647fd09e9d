/*
 * Stand-in for the outside context-service SDK (no registry serves it): the one in-memory store
 * that all clients share. PODs are kept in the order they were created; customers are loaded once
 * from a seed file. Every method is synchronized, and records go in and come out as copies.
 *
 * Seed file: the system property contextservice.seed names a .properties file (read with
 * java.util.Properties: ISO-8859-1, other characters as backslash-u escapes) with lines
 *     customer.<label>.id=<UUID>
 *     customer.<label>.<DataKey>=<value>
 * for example
 *     customer.c1.id=6f1c1a50-8d0a-4c5e-9a3e-2b7d7c0e4a11
 *     customer.c1.Context_First_Name=Ann
 *     customer.c1.Context_City=Oslo
 * Each label is one customer, each other key one data element. The id line is optional; without
 * it the id is the name-based UUID of "customer.<label>", so it stays the same from run to run.
 * Customers are kept in label order. No property or an unreadable file means no customers.
 */
package com.cisco.thunderhead.client;

import com.cisco.thunderhead.ContextBean;
import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.customer.Customer;
import com.cisco.thunderhead.pod.Pod;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MemoryStore
{
	static final String SEED_PROPERTY = "contextservice.seed";
	private static final Logger LOG = Logger.getLogger(MemoryStore.class.getName());
	private static final Map<UUID, Pod> PODS = new LinkedHashMap<UUID, Pod>();
	private static Map<UUID, Customer> customers;

	private MemoryStore()
	{
	}

	static synchronized String create(Pod pod)
	{
		Pod stored = new Pod(pod);
		Instant now = Instant.now();
		stored.setPodId(UUID.randomUUID());
		stored.setCreated(now);
		stored.setLastUpdated(now);
		stored.setState("active");
		PODS.put(stored.getPodId(), stored);
		return stored.getPodId().toString();
	}

	static synchronized String update(Pod pod)
	{
		Pod old = pod.getPodId() == null ? null : PODS.get(pod.getPodId());
		if (old == null)
		{
			throw new IllegalArgumentException("No POD with id " + pod.getPodId());
		}
		Pod stored = new Pod(pod);
		stored.setCreated(old.getCreated());
		stored.setLastUpdated(Instant.now());
		stored.setState(old.getState());
		PODS.put(stored.getPodId(), stored);
		return stored.getPodId().toString();
	}

	/** Takes a bare id or a path ending in the id; null when the id is unknown or not a UUID. */
	static synchronized <T> T get(Class<T> type, String idOrPath)
	{
		UUID id;
		try
		{
			id = UUID.fromString(idOrPath.substring(idOrPath.lastIndexOf('/') + 1).trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		ContextBean bean = records(type).get(id);
		return bean == null ? null : type.cast(copy(bean));
	}

	/** AND: every term matches; OR: at least one does. No terms match nothing. */
	static synchronized <T> List<T> search(Class<T> type, SearchParameters parameters, Operation operation)
	{
		List<T> found = new ArrayList<T>();
		Map<String, List<String>> terms = parameters.terms();
		for (ContextBean bean : records(type).values())
		{
			Map<String, String> fields = fields(bean);
			int hits = 0;
			int total = 0;
			for (Map.Entry<String, List<String>> term : terms.entrySet())
			{
				for (String value : term.getValue())
				{
					total++;
					if (value != null && value.equals(fields.get(term.getKey())))
					{
						hits++;
					}
				}
			}
			if (total > 0 && (operation == Operation.AND ? hits == total : hits > 0))
			{
				found.add(type.cast(copy(bean)));
			}
		}
		return found;
	}

	private static Map<UUID, ? extends ContextBean> records(Class<?> type)
	{
		if (type == Pod.class)
		{
			return PODS;
		}
		if (type == Customer.class)
		{
			if (customers == null)
			{
				customers = loadSeed(System.getProperty(SEED_PROPERTY));
			}
			return customers;
		}
		throw new IllegalArgumentException("The context service keeps no " + type.getName());
	}

	/** The data elements by key, plus customerId (the POD's customer, or the customer's own id). */
	private static Map<String, String> fields(ContextBean bean)
	{
		Map<String, String> fields = new HashMap<String, String>();
		for (DataElement element : bean.getDataElements())
		{
			fields.put(element.getDataKey(), element.getDataValue().toString());
		}
		UUID customerId = bean instanceof Pod ? ((Pod) bean).getCustomerId() : ((Customer) bean).getCustomerId();
		if (customerId != null)
		{
			fields.put("customerId", customerId.toString());
		}
		return fields;
	}

	private static ContextBean copy(ContextBean bean)
	{
		if (bean instanceof Pod)
		{
			return new Pod((Pod) bean);
		}
		Customer customer = new Customer(((Customer) bean).getCustomerId(), bean.getDataElements());
		customer.setCreated(bean.getCreated());
		customer.setLastUpdated(bean.getLastUpdated());
		return customer;
	}

	private static Map<UUID, Customer> loadSeed(String path)
	{
		Map<UUID, Customer> loaded = new LinkedHashMap<UUID, Customer>();
		if (path == null || path.isBlank())
		{
			LOG.info("No " + SEED_PROPERTY + " set: the context service has no customers");
			return loaded;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "Cannot read the customer seed file " + path, e);
			return loaded;
		}
		Map<String, Map<String, String>> byLabel = new TreeMap<String, Map<String, String>>();
		for (String key : props.stringPropertyNames())
		{
			int dot = key.indexOf('.', "customer.".length());
			if (key.startsWith("customer.") && dot > 0 && dot < key.length() - 1)
			{
				byLabel.computeIfAbsent(key.substring("customer.".length(), dot), l -> new TreeMap<String, String>())
						.put(key.substring(dot + 1), props.getProperty(key).trim());
			}
		}
		Instant now = Instant.now();
		for (Map.Entry<String, Map<String, String>> entry : byLabel.entrySet())
		{
			Map<String, String> values = entry.getValue();
			String id = values.remove("id");
			UUID uuid;
			try
			{
				uuid = id != null ? UUID.fromString(id)
						: UUID.nameUUIDFromBytes(("customer." + entry.getKey()).getBytes(StandardCharsets.UTF_8));
			}
			catch (IllegalArgumentException e)
			{
				LOG.warning("Seed customer " + entry.getKey() + " skipped: its id " + id + " is not a UUID");
				continue;
			}
			Customer customer = new Customer(uuid, new HashSet<DataElement>());
			for (Map.Entry<String, String> value : values.entrySet())
			{
				customer.getDataElements().add(new DataElement(value.getKey(), value.getValue()));
			}
			customer.setCreated(now);
			customer.setLastUpdated(now);
			loaded.put(uuid, customer);
			LOG.info("Seed customer " + entry.getKey() + ": " + customer);
		}
		return loaded;
	}
}
