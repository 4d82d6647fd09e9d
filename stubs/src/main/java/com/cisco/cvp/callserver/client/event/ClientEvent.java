/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the base of the
 * client events: the call's ids and numbers and the GED-125 message it carries.
 */
package com.cisco.cvp.callserver.client.event;

import com.cisco.cvp.callserver.ged125.GedMessage;

import java.io.Serializable;

public abstract class ClientEvent implements Serializable
{
	private String sessionId;
	private String clientCallId;
	private String clientDnis;
	private String clientAni;
	private String clientUui;
	private int clientSeqNo;
	private GedMessage message;

	public ClientEvent()
	{
	}

	/**
	 * An event about the same call as the given one: its ids and numbers.
	 */
	protected ClientEvent(ClientEvent call)
	{
		sessionId = call.sessionId;
		clientCallId = call.clientCallId;
		clientDnis = call.clientDnis;
		clientAni = call.clientAni;
		clientUui = call.clientUui;
		clientSeqNo = call.clientSeqNo;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setClientCallId(String clientCallId)
	{
		this.clientCallId = clientCallId;
	}

	public void setClientDnis(String clientDnis)
	{
		this.clientDnis = clientDnis;
	}

	public void setClientAni(String clientAni)
	{
		this.clientAni = clientAni;
	}

	public void setClientUui(String clientUui)
	{
		this.clientUui = clientUui;
	}

	public void setClientSeqNo(int clientSeqNo)
	{
		this.clientSeqNo = clientSeqNo;
	}

	public void setMessage(GedMessage message)
	{
		this.message = message;
	}

	public GedMessage getMessage()
	{
		return message;
	}

	public String getTrace()
	{
		return getClass().getSimpleName() + " sessionId=" + sessionId + " callId=" + clientCallId
				+ " dnis=" + clientDnis + " ani=" + clientAni + " uui=" + clientUui + " seqNo=" + clientSeqNo
				+ (message == null ? "" : " " + message.getTrace());
	}
}
