package com.lanrenor.server.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameter lookup.
 */
public class ParameterMap
{
	/**
	 * The parameter's first value, trimmed; null when it is absent.
	 */
	public static String getParameter(HttpServletRequest request, String name)
	{
		String value = request.getParameter(name);
		// Only null means absent. A blank value comes back as "".
		return value == null ? null : value.trim();
	}
}
