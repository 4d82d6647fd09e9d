/*
 * Holds string constants: property file keys, their default values (also kept as strings), one
 * system property key and the keys of contact object properties. The client secret and connection
 * data keys are also gathered into a read-only set. That set is built once when the class
 * initializes and marks those two keys as secure properties.
 */
package com.lanrenor.server.global;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ContextServiceConstants {
	
	// Property File keys.
	public static final String POD_SERVICE_HOST = "PodServiceHost";
	/**
	 * The values are the key names as written in the property file. Changing a value breaks
	 * lookups of existing entries.
	 */
	public static final String CONSUMER_SERVICE_HOST = "ConsumerServiceHost";
	public static final String COMMON_IDENTITY_SERVER_URL = "CommonIdentityServerURL";
	public static final String DISCOVERY_SERVICE_URL = "DiscoveryServiceURL";
	public static final String CLIENT_ID = "ClientId";
	public static final String CLIENT_SECRET = "ClientSecret";
	public static final String CONNECTION_DATA = "ConnectionData";
	public static final String CONTEXT_SERVICE_CLIENT_INSTANCE = "ContextServiceClientInstance";
	
	/**
	 * From here on, keys start with a lowercase letter, and each default is a string that must be
	 * parsed into a number before use.
	 */
	public static final String MAX_RETRIES = "maxRetries";
	public static final String REQUEST_TIMEOUT = "requestTimeout";
	public static final String PROXY_SERVER = "proxyURL";
	public static final String DEFAULT_MAX_RETRIES = "1"; //default value for maxRetries
	public static final String DEFAULT_REQUEST_TIMEOUT = "2400"; //default value for requestTimeout

	public static final String LAB_MODE = "labMode";
	
	public static final String EXECUTOR_THREAD_POOL_SIZE = "executorThreadPoolSize";
	public static final String DEFAULT_EXECUTOR_THREAD_POOL_SIZE = "50"; //default value for executorThreadPoolSize
	
	public static final String HTTP_MAX_CONNECTIONS_PER_ROUTE = "httpMaxConnectionsPerRoute";

	
	public static final String STATS_LOG_INTERVAL = "statsLogInterval";
	/**
	 * Like the other defaults, this one is a string and has no unit attached here.
	 */
	public static final String DEFAULT_STATS_LOG_INTERVAL_VALUE = "1800000";
		
	// System Properties Keys
	public static final String PROXY_SYSTEM_KEY = "contextservice.proxyURL"; 
	
	// Contact Object Property Keys
	public static final String CUSTOMER_KEY = "Customer Key";
	/**
	 * Contact object keys are label-style names that contain spaces, unlike the camel-case
	 * property keys.
	 */
	public static final String POD_ID = "Pod ID";
	public static final String CREATED_DATE = "Created Date";
	public static final String LAST_UPDATED_DATE = "Last Updated Date";
	public static final String CONTRIBUTOR_TYPE = "Contributor Type";
	public static final String CONTRIBUTOR_USERNAME = "Contributor Username";
	public static final String CONTRIBUTOR_ID = "Contributor ID";	
	
	// List of secure properties.. 
    public static final Set<String> securedSetOfProperties = Collections
                .unmodifiableSet(getSecuredProperties());

	/**
	 * Fills a new mutable HashSet with the client secret and connection data keys. The public
	 * field wraps it with Collections.unmodifiableSet, so nothing outside can add keys to or
	 * remove keys from the secure set. A new secure key has to be added here.
	 */
	private static Set<? extends String> getSecuredProperties() {
		Set<String> properties = new HashSet<String>();
		properties.add(ContextServiceConstants.CLIENT_SECRET);
		properties.add(ContextServiceConstants.CONNECTION_DATA);
		return properties;
	}
}
