/*
 * Stand-in for the outside serviceability library (no registry serves it).
 */
package com.cisco.ccbu.infra.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil
{
	public static String stackTrace(Throwable t)
	{
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
