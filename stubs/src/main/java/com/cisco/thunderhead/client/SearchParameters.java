/*
 * Stand-in for the outside context-service SDK (no registry serves it): search terms, each key
 * holding one or more wanted values.
 */
package com.cisco.thunderhead.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchParameters
{
	private final Map<String, List<String>> terms = new LinkedHashMap<String, List<String>>();

	public void add(String key, String value)
	{
		terms.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
	}

	Map<String, List<String>> terms()
	{
		return terms;
	}

	@Override
	public String toString()
	{
		return terms.toString();
	}
}
