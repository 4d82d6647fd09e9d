/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the client event for
 * a report of a call event (answer, disconnect).
 */
package com.cisco.cvp.callserver.client.event;

public class ClientEventReportEvent extends ClientEvent
{
}
