/*
 * Builds and sends one HTTP request described by an action element's settings and returns its
 * status, body and content type as a RestResponse. The constructor reads the method, URL, query
 * parameters, headers and body from the action configuration. It then takes a Jersey Client from
 * an application-wide LRU cache, keyed by the immutable client config plus whether the URL is
 * https, and builds a client only when the cache has none. executeAPI creates a resource for the
 * URL and adds query parameters and headers parsed from comma-separated name-value text. It then
 * dispatches on the HTTP method and wraps the reply. Client construction picks SSL settings, a
 * basic-auth filter, timeouts and an optional HTTP proxy from the immutable config.
 */
package com.lanrenor.server.action.rest.client;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.ElementConfigException;
import com.cisco.cvp.security.CVPSecurity;
import com.cisco.cvp.security.CommonTrustManager;
import com.cisco.cvp.serviceability.CVPLogMessages;
import com.cisco.thunderhead.client.SearchParameters;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.research.ws.wadl.HTTPMethods;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

public class RestClientUtil {

	/**
	 * Protocol passed to SSLContext.getInstance when getSSLContext builds the context itself,
	 * outside FIPS mode.
	 */
	final static String SSL_PROTOCOL = "TLSv1.2";
	/**
	 * Names of the JVM system properties that getSSLContext reads for the keystore path and its
	 * password.
	 */
	final static String KEYSTORE_LOC = "javax.net.ssl.keyStore";
	final static String KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	// url to connect to
	String url;

	// HTTP method of the request
	private HTTPMethods method = HTTPMethods.GET;

	// request body
	private String body = "";

	// request headers as comma separated name-value entries
	private String headers = "";

	// query parameters as comma separated name-value entries
	private String parameters = "";
	
	// client API
	private Client apiClient = null;

	/**
	 * Also half of the client cache key in getClient, so instances whose configs compare equal
	 * share one Client.
	 */
	RestAPIClientImmutableConfig immutableConfig = null;

	/**
	 * Order matters: immutableConfig must exist before initMethod and initReusableAPIClient read
	 * it, and url must be read before initReusableAPIClient, because isSSL(url) picks which cached
	 * client is used.
	 */
	public RestClientUtil(ActionElementData actionData) throws LanrenorException {
		this.immutableConfig = new RestAPIClientImmutableConfig(actionData);
		initMethod(immutableConfig.getMethod());
		this.url = getFromConfig(actionData, "EndpointURL");
		this.parameters = getFromConfig(actionData, "Parameters");
		this.headers = getFromConfig(actionData, "headers");
		this.body = getFromConfig(actionData, "body");
		initReusableAPIClient(actionData);
	}

	/**
	 * The secure flag comes only from the URL scheme, so one config can own two cached clients,
	 * one for http and one for https.
	 */
	private void initReusableAPIClient(ActionElementData actionData) throws LanrenorException {
		LRUCache cache = getAppLevelRestClientCache(actionData);
		this.apiClient = getClient(cache, isSSL(this.url));
	}	

	/**
	 * An entry of another type makes the cast throw, and the ClassCastException handler clears it;
	 * cache then stays null, and a new LRUCache is stored exactly as when no entry exists.
	 */
	private LRUCache getAppLevelRestClientCache(ActionElementData actionData) {
		LRUCache cache = null;        
        try {
        	cache = (LRUCache) actionData.getApplicationAPI()
        						 .getApplicationData("APP_LEVEL_REST_CLIENT_CACHE");
		} catch (ClassCastException cce) {
			actionData.getApplicationAPI().setApplicationData("APP_LEVEL_REST_CLIENT_CACHE", null);
		}        
        if (cache == null) {
        	cache = new LRUCache();
        	actionData.getApplicationAPI().setApplicationData("APP_LEVEL_REST_CLIENT_CACHE", cache);
        }
        return cache;
	}	

	/**
	 * Lookup then construct-and-put on a miss; for example, the same config used with an http URL
	 * and an https URL yields two entries, keyed [config, false] and [config, true].
	 */
	public Client getClient(LRUCache cache, boolean secure) throws LanrenorException {
		// http and https clients differ (the SSL set-up), so the key holds both
		List<Object> key = Arrays.asList(immutableConfig, secure);
		Client client =  (Client) cache.get(key);
		if(client == null) {
			client = constructClient(secure);
			cache.put(key, client);
		}
		return client;
	}

	/**
	 * SSL properties are added only for secure clients, and the basic-auth filter only when the
	 * config requires authentication; both timeouts are applied in every case.
	 */
	private Client constructClient(boolean secure) throws LanrenorException {
		Client client = null;
		ClientConfig clientConfig = new DefaultClientConfig();
		if(secure) {
			setUpSSL(clientConfig);		
		}		
		client = new Client(getURLConnectionHandler(), clientConfig);
		if(immutableConfig.isRequireAuthentication()) {
			client.addFilter(new HTTPBasicAuthFilter(immutableConfig.getUserName(), immutableConfig.getPassword()));
		}

		client.setConnectTimeout(immutableConfig.getConnectTimeout());
		client.setReadTimeout(immutableConfig.getReadTimeout());
		return client;
	}

	private void setUpSSL(ClientConfig config) throws LanrenorException {
		config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, getSSLProperties());
	}

	/**
	 * Chooses between the validation-ignoring properties and the default ones; every checked
	 * failure is rethrown wrapped in LanrenorException.
	 */
	private HTTPSProperties getSSLProperties() throws LanrenorException {
		HTTPSProperties httpsProperties = null;
		if(this.immutableConfig.isIgnoreCertificateValidation()) {
			try {
				httpsProperties = getIgnoredSSLValidationProperties();
			} catch (NoSuchAlgorithmException e) {
				throw new LanrenorException(e);
			} catch (Exception e) {
				throw new LanrenorException(e);
			}
		} else {
			httpsProperties = getDefaultSSLProperties();
		}
		return httpsProperties;
	}

	/**
	 * Pairs the SSL context with SimpleHostnameVerifier, whose verify returns true for every host;
	 * in FIPS mode the context comes from CommonTrustManager instead of getSSLContext.
	 */
	private HTTPSProperties getIgnoredSSLValidationProperties() throws LanrenorException, NoSuchAlgorithmException, Exception {
		SSLContext ssl = null;
		if(CVPSecurity.isFipsModeEnabled()){
			ssl = CommonTrustManager.getSSLContextForFIPS();
		} else {
			ssl = getSSLContext();
		}
		HostnameVerifier verifier = getSimpleHostnameVerifier();
		HTTPSProperties httpsProperties = new HTTPSProperties(verifier, ssl);
		return httpsProperties;
	}
	
	/**
	 * Uses the JDK's default HttpsURLConnection hostname verifier with the same FIPS-or-local SSL
	 * context choice.
	 */
	private HTTPSProperties getDefaultSSLProperties() throws LanrenorException {
		SSLContext ssl = null;
		HTTPSProperties httpsProperties = null;
		try {
			if(CVPSecurity.isFipsModeEnabled()){
				ssl = CommonTrustManager.getSSLContextForFIPS();
			} else {
				ssl = getSSLContext();
			}
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			httpsProperties = new HTTPSProperties(verifier, ssl);
		} catch (NoSuchAlgorithmException e) {
			throw new LanrenorException(e);
		} catch (Exception e) {
			throw new LanrenorException(e);
		}
		return httpsProperties;
	}

	/**
	 * Loads a JCEKS keystore from the path in the keyStore system property, using one password for
	 * both the store and its keys. The trust managers stay null unless validation is ignored, in
	 * which case SimpleTrustManager is used; with null, SSLContext.init falls back to the platform
	 * default trust managers. The null SecureRandom likewise selects the default.
	 */
	SSLContext getSSLContext() throws NoSuchAlgorithmException, LanrenorException {

		SSLContext sc = SSLContext.getInstance(SSL_PROTOCOL);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore ks = null;
		String keyStoreLoc = System.getProperty(KEYSTORE_LOC);
		String keyStorePassword = System.getProperty(KEYSTORE_PASSWORD);
		try(FileInputStream inputStream =  new FileInputStream(keyStoreLoc)){
			ks = KeyStore.getInstance("JCEKS");
			ks.load(inputStream, keyStorePassword.toCharArray());
			kmf.init(ks, keyStorePassword.toCharArray());
			TrustManager[] trustManagers = null;
			if(immutableConfig.isIgnoreCertificateValidation()) {
				TrustManager x509TrustManager = new SimpleTrustManager();
				trustManagers = new TrustManager[] { x509TrustManager };
			}
			sc.init(kmf.getKeyManagers(), trustManagers, null);
		} catch (KeyStoreException | CertificateException | IOException |
				KeyManagementException | UnrecoverableKeyException e) {
			throw new LanrenorException(e);
		}
		return sc;
	}

	private HostnameVerifier getSimpleHostnameVerifier() {
		return new SimpleHostnameVerifier();
	}

	/**
	 * Every connection Jersey opens goes through this factory, which picks the configured HTTP
	 * proxy when isUseProxy is true and Proxy.NO_PROXY otherwise.
	 */
	URLConnectionClientHandler getURLConnectionHandler() {

		return new URLConnectionClientHandler(new HttpURLConnectionFactory() {
			Proxy proxy = null; 
			@Override
			public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
				if(RestClientUtil.this.immutableConfig.isUseProxy()) {
					proxy =  new Proxy(Proxy.Type.HTTP, 
							new InetSocketAddress(RestClientUtil.this.immutableConfig.getProxyHost(), RestClientUtil.this.immutableConfig.getProxyPort()));	
				} else {
					proxy = Proxy.NO_PROXY;
				}
				return (HttpURLConnection) url.openConnection(proxy);
			}
		});
	}	

	private boolean isSSL(String url) {
		return StringUtils.isNotEmpty(url) && url.startsWith("https");
	}

	/**
	 * valueOf needs an exact enum constant name; "get" throws IllegalArgumentException rather than
	 * LanrenorException.
	 */
	void initMethod(String method) throws LanrenorException  {
		this.method = HTTPMethods.valueOf(method);
	}

	/**
	 * Methods other than GET, POST, PUT and DELETE send nothing and return emptyResponse, whose
	 * status is 0.
	 */
	public RestResponse executeAPI() throws LanrenorException {
		WebResource.Builder webResourceBuilder = constructAPIRequest();
		SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,
				new Object[] { String.format("establishing connection with url: %s method: %s", this.url, this.method) });
		switch (this.method) {
		case GET:
			return doGet(webResourceBuilder);
		case POST:
			return doPost(webResourceBuilder);
		case PUT:
			return doPut(webResourceBuilder);
		case DELETE:
			return doDelete(webResourceBuilder);
		default:
			return RestResponse.emptyResponse();
		}
	}

	private WebResource.Builder constructAPIRequest() throws LanrenorException {
		WebResource webResource = null;
		// The client can be shared with other instances through the application cache, so resource
		// creation is done under its lock.
		synchronized (this.apiClient) {
			webResource = this.apiClient.resource(this.url);
		}
		webResource = addQueryParams(webResource);
		WebResource.Builder builder = addHeaders(webResource);
		return builder;
	}
	
	/**
	 * Parameters pass through a HashMap, so a repeated name keeps only its last value, and the
	 * resource is left unchanged when no parameters parse.
	 */
	private WebResource addQueryParams(WebResource webResource) {
		Map<String, String> parameters = extractNameValueMap(this.parameters);
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			queryParams.add(parameter.getKey(), parameter.getValue());
		}

		// add query parameters if present
		if (queryParams.size() > 0) {
			return webResource.queryParams(queryParams);
		}
		return webResource;
	}
	
	/**
	 * Same parsing as the query parameters: each header name gets one value, the last one given
	 * for it.
	 */
	private WebResource.Builder addHeaders(WebResource webResource) {
		Map<String, String> headers = extractNameValueMap(this.headers);
		WebResource.Builder builder = webResource.getRequestBuilder();
		for (Map.Entry<String, String> header :headers.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		return builder;
	}

	/**
	 * Null or empty input gives an empty map. Otherwise NameValueTableUtil splits the text at
	 * commas and extracts part 0 as the name and part 1 as the value of each non-empty entry; a
	 * later duplicate name overwrites an earlier one.
	 */
	public static Map<String, String> extractNameValueMap(String inputString) {
		Map<String, String> mapOfNameValuePairs = new HashMap<String, String>();
		if(StringUtils.isEmpty(inputString)) {
			return mapOfNameValuePairs;
		}
		int NAME = 0;
		int VALUE = 1;
		for(String nameValueEntry : NameValueTableUtil.splitByComma(inputString)) {
			if(!StringUtils.isEmpty(nameValueEntry)) {
				final String name = NameValueTableUtil.getProcessedText(nameValueEntry, NAME);
				final String value =  NameValueTableUtil.getProcessedText(nameValueEntry, VALUE);
				mapOfNameValuePairs.put(name, value);
			}
		}
		return mapOfNameValuePairs;
	}

	/**
	 * The name/value text as context-service search parameters.
	 */
	public static SearchParameters extractSearchParameters(String inputString) {
		// Iteration follows HashMap order, so the order of the input entries is not preserved.
		SearchParameters searchParameters = new SearchParameters();
		for (Map.Entry<String, String> nameValue : extractNameValueMap(inputString).entrySet()) {
			searchParameters.add(nameValue.getKey(), nameValue.getValue());
		}
		return searchParameters;
	}

	RestResponse doGet(WebResource.Builder webResourceBuilder) {
		ClientResponse response = webResourceBuilder.get(ClientResponse.class);
		return createRestResponse(response);
	}

	RestResponse doPost(WebResource.Builder webResourceBuilder) {
		ClientResponse response = webResourceBuilder.post(ClientResponse.class, this.body);
		return createRestResponse(response);
	}
	
	RestResponse doPut(WebResource.Builder webResourceBuilder){
		ClientResponse response = webResourceBuilder.put(ClientResponse.class, this.body);
		return createRestResponse(response);
	}
	
	RestResponse doDelete(WebResource.Builder webResourceBuilder){
		// The body field is sent as the DELETE entity, as with POST and PUT.
		ClientResponse response = webResourceBuilder.delete(ClientResponse.class, this.body);
		return createRestResponse(response);
	}

	private RestResponse createRestResponse(ClientResponse response) {
		// A 204 response has no entity to read, so its body becomes ""; every other status has its
		// entity read as a String.
		RestResponse restResult = new RestResponse(response.getStatus(), response.getStatus() == 204 ? "" : response.getEntity(String.class), getResponseContentType(response));
		return restResult;
	}

	private String getResponseContentType(ClientResponse response) {
		final MultivaluedMap<String, String> responseHeaders = response.getHeaders();
        // First Content-Type value, or null when the response has none.
        return responseHeaders.getFirst(HttpHeaders.CONTENT_TYPE);
	}

	/**
	 * abstract the setting from the action configuration
	 */
	static String getFromConfig(ActionElementData actionData, String settingName) throws ElementConfigException {
		// The setting value is resolved against actionData, and an ElementConfigException
		// propagates to the caller.
		ActionElementConfig configObject = actionData.getActionElementConfig();
		return configObject.getSettingValue(settingName, actionData);
	}

}
