/*
 * Turns a routing-label request's positional parameters into a label-request event and a new-call
 * record, and builds an event report from the same four values passed one by one. Every read of
 * the array goes through param(), so a short array or a null slot gives null instead of failing.
 */
package com.cisco.cvp.ivr.util;

import com.cisco.cvp.callserver.client.event.ClientEventReportEvent;
import com.cisco.cvp.callserver.client.event.ClientIcmLabelRequestEvent;
import com.cisco.cvp.callserver.ged125.NewCall;

/**
 * Builds the events of a routing-label request. Its parameters are, in order: call GUID, call
 * leg id, DNIS, ANI; a missing one is null.
 */
public class ReqICMLabelUtils
{
	public static ClientIcmLabelRequestEvent createClientIcmLabelRequestEvent(Object[] params)
	{
		ClientIcmLabelRequestEvent event = new ClientIcmLabelRequestEvent();
		event.setSessionId(param(params, 0));
		event.setClientCallId(param(params, 1));
		event.setClientDnis(param(params, 2));
		event.setClientAni(param(params, 3));
		return event;
	}

	public static NewCall createNewCall(Object[] params)
	{
		// Only slots 2 and 3 feed the new call: {"g", "l", "5551"} gives DNIS "5551" and ANI null.
		return new NewCall(param(params, 2), param(params, 3));
	}

	public static ClientEventReportEvent createClientEventReportEvent(String callGUID, String callLegID, String dnis, String ani)
	{
		ClientEventReportEvent event = new ClientEventReportEvent();
		event.setSessionId(callGUID);
		event.setClientCallId(callLegID);
		event.setClientDnis(dnis);
		event.setClientAni(ani);
		return event;
	}

	private static String param(Object[] params, int index)
	{
		return params.length > index && params[index] != null ? params[index].toString() : null;
	}
}
