/*
 * Creates one serviceability manager when the class loads, and every caller shares it.
 */
package com.lanrenor.core.serviceability;

import com.cisco.ccbu.infra.serviceability.ServiceabilityManager;

/**
 * The server's one serviceability manager, and trace shortcuts over it.
 */
public class SvcMgrUtil
{
	private static final ServiceabilityManager svcMgr = new ServiceabilityManager("com.lanrenor.server");

	public static ServiceabilityManager getSvcMgr()
	{
		return svcMgr;
	}

	public static void trace(String category, String message)
	{
		svcMgr.trace(category, message);
	}

	public static void trace(String category, String name, String value)
	{
		// Name "dnis" and value "5551" are traced as "dnis = 5551".
		svcMgr.trace(category, name + " = " + value);
	}
}
