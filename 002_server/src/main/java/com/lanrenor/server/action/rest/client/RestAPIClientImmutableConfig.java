/*
 * Holds the REST client's settings, read once when the object is built from an action element's
 * configuration and exposed only through getters. The constructor delegates to parseData, which
 * reads method, flags and timeouts first and then reads the credential or proxy settings only when
 * their flag is set. The equals and hashCode methods compare every field except method.
 */
package com.lanrenor.server.action.rest.client;

import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ElementConfigException;
import com.sun.research.ws.wadl.HTTPMethods;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class RestAPIClientImmutableConfig {
	
	/**
	 * Kept as GET only when no config is read.
	 */
	private String method = HTTPMethods.GET.toString();
	private boolean ignoreCertificateValidation;
	private boolean requireAuthentication;
	private String userName;
	private String password;
	private boolean useProxy;
	private String proxyHost;
	private int proxyPort;
	private int connectTimeout;
	private int readTimeout;
	
	/**
	 * Builds the configuration from the action element settings.
	 * 
	 * @param actionData ActionElementData
	 */
	public RestAPIClientImmutableConfig(ActionElementData actionData) {

		// Settings are read in order; a failure to read any of them makes construction fail.
		try {
			// Only ElementConfigException is wrapped here; a NumberFormatException from a bad
			// number setting leaves the constructor unwrapped.
			this.parseData(actionData);
		} catch (ElementConfigException exp) {
			throw new IllegalStateException(
					"Unable to read REST client configuration", exp);
		}
	}
	
	/**
	 * Leaves the booleans false, the numbers 0 and the strings null, with method at its field
	 * initializer.
	 */
	public RestAPIClientImmutableConfig() {}
	
	/**
	 * Reads the settings from the action element configuration.
	 * 
	 * @param actionData ActionElementData
	 * @throws ElementConfigException if a setting cannot be read
	 */
	private void parseData(ActionElementData actionData)
			throws ElementConfigException {
		method = RestClientUtil.getFromConfig(actionData,
				"HTTPMethod");
		// Boolean.valueOf gives true only for the text "true" in any case; null, empty or any
		// other text gives false.
		ignoreCertificateValidation = Boolean.valueOf(RestClientUtil
				.getFromConfig(actionData,
						"ignoreCertificateValidation"));
		requireAuthentication = Boolean.valueOf(RestClientUtil
				.getFromConfig(actionData,
						"requireHttpAuthentication"));
		useProxy = Boolean.valueOf(RestClientUtil.getFromConfig(actionData,
				"useProxy"));
		// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, for
		// example "5s".
		connectTimeout = Integer.parseInt(RestClientUtil.getFromConfig(
				actionData, "connectTimeout"));
		readTimeout = Integer.parseInt(RestClientUtil.getFromConfig(actionData,
				"readTimeout"));

		// With authentication off, userName and password are never read and stay null.
		if (this.requireAuthentication) {
			userName = RestClientUtil.getFromConfig(actionData,
					"userName");
			password = RestClientUtil.getFromConfig(actionData,
					"password");
		}
		// With the proxy off, proxyHost stays null and proxyPort stays 0, and no proxy setting has
		// to be present.
		if (this.useProxy) {
			proxyHost = RestClientUtil.getFromConfig(actionData,
					"proxyHost");
			proxyPort = Integer.parseInt(RestClientUtil.getFromConfig(
					actionData, "proxyPort"));
		}
	}

	public String getMethod() {
		return method;
	}

	public boolean isIgnoreCertificateValidation() {
		return ignoreCertificateValidation;
	}

	public boolean isRequireAuthentication() {
		return requireAuthentication;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so two equal configs always produce the same hash. The
		// values 17 and 37 are the builder's odd seed and multiplier.
		return new HashCodeBuilder(17, 37).append(ignoreCertificateValidation)
				.append(requireAuthentication).append(userName)
				.append(password).append(useProxy).append(proxyHost)
				.append(proxyPort).append(connectTimeout)
				.append(readTimeout).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj == this)
			return true;

		// Requires the exact same runtime class, not just an instance of this type.
		if (obj.getClass() != getClass())
			return false;

		RestAPIClientImmutableConfig rhs = (RestAPIClientImmutableConfig) obj;
		return new EqualsBuilder()
				.append(ignoreCertificateValidation,
						rhs.ignoreCertificateValidation)
				.append(requireAuthentication, rhs.requireAuthentication)
				.append(userName, rhs.userName).append(password, rhs.password)
				.append(useProxy, rhs.useProxy).append(proxyHost, rhs.proxyHost)
				.append(proxyPort, rhs.proxyPort)
				.append(connectTimeout, rhs.connectTimeout)
				.append(readTimeout, rhs.readTimeout).isEquals();
	}
}
