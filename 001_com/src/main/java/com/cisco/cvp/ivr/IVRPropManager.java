package com.cisco.cvp.ivr;

import com.cisco.ccbu.infra.properties.PropertyManager;

/**
 * The IVR settings, read from the server's properties at init(): IVR.ServerPort (the port
 * this server listens on for call servers, default 8002), IVR.SSTimeoutSecs (how long a call
 * server gets to answer, default 8) and IVR.VBCallTimeoutMsecs (how long an idle IVR call is
 * kept, default two hours). A value that is missing or not above 0 gives the default.
 */
public class IVRPropManager
{
	private static IVRPropManager instance;

	/**
	 * The field initializers read the properties, so each new instance, and so each init(), reads
	 * them afresh.
	 */
	private final int ivrServerPort = read("IVR.ServerPort", 8002);
	private final int ivrSSTimeoutSecs = read("IVR.SSTimeoutSecs", 8);
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
	 */
	private final int vbCallTimeoutMsecs = read("IVR.VBCallTimeoutMsecs", 2 * 60 * 60 * 1000);

	private IVRPropManager()
	{
	}

	/**
	 * Reads the settings (again).
	 */
	public static synchronized void init()
	{
		// Callers holding the old instance keep its values; only later getInstance() calls see the
		// new ones.
		instance = new IVRPropManager();
	}

	public static synchronized IVRPropManager getInstance()
	{
		if (instance == null)
		{
			init();
		}
		return instance;
	}

	public int getIVRServerPort()
	{
		return ivrServerPort;
	}

	public int getIVRSSTimeoutSecs()
	{
		return ivrSSTimeoutSecs;
	}

	public int getVBCallTimeoutMsecs()
	{
		return vbCallTimeoutMsecs;
	}

	private static int read(String key, int defaultValue)
	{
		long value = PropertyManager.getLongProperty(key, defaultValue);
		// Zero, negative values and values above Integer.MAX_VALUE give the default, so the cast
		// never truncates.
		return value > 0 && value <= Integer.MAX_VALUE ? (int) value : defaultValue;
	}
}
