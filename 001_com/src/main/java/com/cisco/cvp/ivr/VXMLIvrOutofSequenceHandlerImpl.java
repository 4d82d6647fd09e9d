package com.cisco.cvp.ivr;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.cisco.cvp.callserver.client.provider.OutOfSequenceHandler;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.serviceability.CVPLogMessages;

/**
 * Takes the events a call server sends that no request of this server waits for: they are
 * logged and go no further.
 */
public class VXMLIvrOutofSequenceHandlerImpl implements OutOfSequenceHandler
{
	public void handleEvent(IVREvent event)
	{
		// Logged at info level with the event's trace; the event is not answered, queued or passed
		// on.
		SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_NOTICE, new Object[] {"Out of sequence event from Call Server, not handled: " + event.getTrace()});
	}
}
