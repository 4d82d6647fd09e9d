/*
 * Holds the status, body and content type of a REST call and maps the status code to a JAX-RS
 * status family, which drives the client-error and server-error checks.
 */
package com.lanrenor.server.action.rest.client;

import javax.ws.rs.core.Response.Status;

/**
 * Holds the status, body and content type of the response of a rest call.
 */

public class RestResponse {
	
	private int httpStatus;
	private String responseBody = "";
	private String contentType = "";
	
	/**
	 * Stays null when Status has no constant for the code, for example 0 from emptyResponse; both
	 * error checks then return false.
	 */
	private Status.Family responseStatusFamily;
	
	/**
	 * Status 0 marks "no request sent", as used by RestClientUtil for unsupported methods.
	 */
	public static RestResponse emptyResponse() {
		return new RestResponse(0, "", "");
	}
	
	public RestResponse(int status, String responseBody, String contentType) {
		this.httpStatus = status;
		this.responseBody = responseBody;
		this.contentType = contentType;
		Status responseStatus = Status.fromStatusCode(this.httpStatus);
		if(responseStatus != null) {
			this.responseStatusFamily = responseStatus.getFamily();
		}
	}

	public int getStatus() {
		return httpStatus;
	}
	
	public boolean isClientError() {
		// Calling equals on the constant keeps a null family from throwing.
		return Status.Family.CLIENT_ERROR.equals(this.responseStatusFamily);
	}
	
	public boolean isServerError() {
		return Status.Family.SERVER_ERROR.equals(this.responseStatusFamily);
	}

	public String getResponseBody() {
		return responseBody;
	}

	public String getContentType() {
		return contentType;
	}
}
