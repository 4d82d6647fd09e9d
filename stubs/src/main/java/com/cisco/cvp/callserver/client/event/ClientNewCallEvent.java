/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event for
 * a new call (CALL_NEW).
 */
package com.cisco.cvp.callserver.client.event;

public class ClientNewCallEvent extends ClientEvent
{
}
