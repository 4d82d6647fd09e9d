package com.cisco.cvp.ivr;

import com.cisco.cvp.callserver.transport.ConnectionInfo;

import javax.servlet.http.HttpSession;

/**
 * One call that a call server runs through this server: its id, its HTTP session and the call
 * server that results go back to.
 */
public class IVRCall
{
	private final String callId;
	private final HttpSession session;
	private final ConnectionInfo outBoundConnectionInfo;
	private final long created = System.currentTimeMillis();
	private long disconnectResponseTime;

	public IVRCall(String callId, HttpSession session, ConnectionInfo outBoundConnectionInfo)
	{
		this.callId = callId;
		this.session = session;
		this.outBoundConnectionInfo = outBoundConnectionInfo;
	}

	public String getCallId()
	{
		return callId;
	}

	public HttpSession getSession()
	{
		return session;
	}

	public ConnectionInfo getOutBoundConnectionInfo()
	{
		return outBoundConnectionInfo;
	}

	/**
	 * The last request of the call's HTTP session, which the container moves on with each
	 * request; the creation time while there is no session or it has ended.
	 */
	public long getLastAccessed()
	{
		try {
			return session == null ? created : session.getLastAccessedTime();
		} catch (IllegalStateException ended) {
			return created;
		}
	}

	/**
	 * When the reply to the call's disconnect came in; 0 while it has not.
	 */
	public long timeDisconnectResponseReceived()
	{
		return disconnectResponseTime;
	}
}
