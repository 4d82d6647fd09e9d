/*
 * Declares a command that runs against an application and a subflow and answers with a JAX-RS
 * Response.
 */
package com.lanrenor.server.debugger.api;

import javax.ws.rs.core.Response;

public interface BreakpointRuntimeCommand {
	
	public Response executeCommand(String applicationName, String subflowName);

}
