/*
 * Periodically scans the call map shared through Controller, removes stale calls and tears down
 * each one's HTTP session. A call whose disconnect response has arrived is removed once that
 * response is more than ten seconds old. Any other call is removed once it has been idle longer
 * than the call timeout. Candidates are gathered first and removed afterwards, so the map is not
 * changed while it is being iterated.
 */
package com.lanrenor.server.controller;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.session.ControllerData;
import com.cisco.cvp.ivr.IVRCall;
import com.cisco.cvp.ivr.IVRPropManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.servlet.http.HttpSession;

//This task is responsible for invalidating active sessions after a period of inactivity
public class CallSessionCleanerThread extends TimerTask {

	private static final int _vbCallDisconnectTimeoutMsecs = 10000;

	/**
	 * Two hours in milliseconds, replaced in the constructor by the property manager's value.
	 */
	private int callTimeout = 2 * 60 * 60 * 1000;  // by default

	public void run()
	{
		SvcMgrUtil.getSvcMgr().trace("LOW_LEVEL", "[Finding Stale Calls]");

		List<IVRCall> deletedEntries = new ArrayList<IVRCall>();

		try {
			for (Map.Entry<String,IVRCall> entry : Controller.sessionMapIVR.entrySet())
			{
				boolean bRemove = false;
				IVRCall call = entry.getValue();
				// A positive time means the disconnect response has been received, so the shorter
				// disconnect limit applies instead of the idle timeout.
				if (call.timeDisconnectResponseReceived() > 0)
				{
					bRemove = (System.currentTimeMillis() - call.timeDisconnectResponseReceived()) > _vbCallDisconnectTimeoutMsecs;
				}
				else
				{
					bRemove = (System.currentTimeMillis() - call.getLastAccessed()) > callTimeout;
				}

				if (bRemove)
					deletedEntries.add(call);
			}

			// delete entries from sessionMapIVR
			for (IVRCall call : deletedEntries)
			{
				Controller.sessionMapIVR.remove(call.getCallId());
				// A failure on one session is logged and does not stop cleanup of the remaining
				// calls.
				try {                                    
					if (call.getSession() != null)
						invalidateSession(call.getSession());
				} catch (Exception e) {
					SvcMgrUtil.getSvcMgr().trace("MESSAGE", e.getMessage());
				}
			}

			SvcMgrUtil.getSvcMgr().trace("LOW_LEVEL", "[Removed - " + deletedEntries.size() + "]");
		}
		catch (Exception e) {
			SvcMgrUtil.getSvcMgr().trace("MESSAGE", e.getMessage());
		}
		finally {
			deletedEntries.clear();
		}
	}

	/**
	 * Looks up the controller data and server configuration from the session while it is still
	 * valid. It then detaches the session from the timeout manager and its observers, and from the
	 * configuration when one exists, and invalidates it last.
	 */
	private void invalidateSession(HttpSession session) {
		if (session != null) {			
			ControllerData cd = ControllerData.get(session);
			
			LanrenorServerConfiguration serverConfig = LanrenorServerConfiguration.get(cd);
			TimeoutManager.getInstance().remove(session.getId());
			TimeoutManager.getInstance().deleteObserver(cd);
			if (serverConfig != null)
				serverConfig.removeFromSession(session);

			SvcMgrUtil.getSvcMgr().trace("LOW_LEVEL", "[After remove from session]");
			session.invalidate();
		}
	}

	public CallSessionCleanerThread() {
		// get timeout value from the IVR property manager
		callTimeout = IVRPropManager.getInstance().getVBCallTimeoutMsecs();
	}	
}
