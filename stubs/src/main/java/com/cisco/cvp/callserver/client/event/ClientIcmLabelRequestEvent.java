/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event for
 * a request for the routing label of a call.
 */
package com.cisco.cvp.callserver.client.event;

public class ClientIcmLabelRequestEvent extends ClientEvent
{
}
