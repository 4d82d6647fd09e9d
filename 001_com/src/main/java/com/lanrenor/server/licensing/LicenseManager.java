package com.lanrenor.server.licensing;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The licence facade over {@link LicenseInfo}. Start-up fails with a
 * {@link LicenseRuntimeException} when LicenseInfo reports an expired licence.
 */
public class LicenseManager
{
	public static final String NEWLINE = System.lineSeparator();

	private static LicenseManager instance;

	/**
	 * When the licence has expired, the constructor throws, so getInstance leaves instance null
	 * and checks again on its next call.
	 */
	private LicenseManager()
	{
		LicenseInfo info = LicenseInfo.getInstance();
		if (info.isLicenseKeyExpired())
			throw new LicenseRuntimeException("The licence has expired." + NEWLINE + info.getCVPLicenseStatusMessage());
	}

	public static synchronized LicenseManager getInstance()
	{
		if (instance == null)
			instance = new LicenseManager();
		return instance;
	}

	/**
	 * The IP address of this host, the one the licence is bound to.
	 */
	public String getLicenseIpFromSystem()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
