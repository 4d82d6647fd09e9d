/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event for
 * the result of a script the call server asked this server to run.
 */
package com.cisco.cvp.callserver.client.event;

public class ClientRunScriptResultEvent extends ClientEvent
{
}
