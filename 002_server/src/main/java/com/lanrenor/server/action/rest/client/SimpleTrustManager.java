package com.lanrenor.server.action.rest.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This class trusts every certificate, for a client that ignores certificate validation.
 */
class SimpleTrustManager implements X509TrustManager {

	/**
	 * Both checks return without throwing, so no chain is rejected.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// No issuer is listed as accepted.
		return new X509Certificate[0];
	}

}
