package com.lanrenor.server.management;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.cisco.ccbu.infra.properties.PropertyManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's SMS gateway account, from the server properties (conf/vxml.properties):
 * VXML.Sms.url (the gateway URL the API key is appended to), VXML.Sms.appsAndKeys
 * (app1:key1;app2:key2), VXML.Sms.apiKey (the key used in debug mode) and VXML.Sms.proxyURL
 * (a proxy host, none when empty); and the counts of SMS sent and failed.
 */
public class SmsManager
{
	/**
	 * Created when the class loads, so getInstance needs no lock.
	 */
	private static final SmsManager INSTANCE = new SmsManager();

	private final AtomicLong successSms = new AtomicLong();

	private final AtomicLong failureSms = new AtomicLong();

	public static SmsManager getInstance()
	{
		return INSTANCE;
	}

	public String getSmsUrl()
	{
		return (String) PropertyManager.getProperty("VXML.Sms.url");
	}

	public String getAppsAndKeys()
	{
		return (String) PropertyManager.getProperty("VXML.Sms.appsAndKeys");
	}

	public String getApikeyData()
	{
		return (String) PropertyManager.getProperty("VXML.Sms.apiKey");
	}

	public String getProxyUrl()
	{
		return (String) PropertyManager.getProperty("VXML.Sms.proxyURL");
	}

	public void setSuccessSms()
	{
		// The count runs from JVM start, and each send traces the running total: the third success
		// traces "3".
		SvcMgrUtil.trace("MESSAGE", "SMS sent", String.valueOf(successSms.incrementAndGet()));
	}

	public void setFailureSms()
	{
		// The failure count is kept apart from the success count.
		SvcMgrUtil.trace("MESSAGE", "SMS failed", String.valueOf(failureSms.incrementAndGet()));
	}
}
