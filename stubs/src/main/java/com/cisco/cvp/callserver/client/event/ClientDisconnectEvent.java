/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event for
 * the end of a call.
 */
package com.cisco.cvp.callserver.client.event;

public class ClientDisconnectEvent extends ClientEvent
{
}
