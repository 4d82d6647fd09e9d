package com.lanrenor.server.cvpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JsonProvider;

/**
 * Picks one node out of a JSON text with a JSONPath expression, as a row of names and values.
 */
public class JSONPathUtil
{
	/**
	 * AS_PATH_LIST makes read return the normalized paths of the matches instead of their values,
	 * so the first match's path is known for naming it.
	 */
	private static final Configuration PATHS = Configuration.defaultConfiguration().addOptions(Option.AS_PATH_LIST);

	/** A member name in a normalized path such as $['a']['b'][0]. */
	private static final Pattern MEMBER = Pattern.compile("\\['((?:[^'\\\\]|\\\\.)*)'\\]");

	/**
	 * The first node the expression matches: an object gives its members, any other value one
	 * entry named after the last member name of its path. Objects and arrays among the values are
	 * given as JSON text. Empty when nothing matches.
	 */
	public static HashMap<Object, Object> evalSingleRow(String json, String expression)
	{
		HashMap<Object, Object> row = new HashMap<Object, Object>();
		JsonProvider provider = PATHS.jsonProvider();
		// Text that is not JSON throws from parse rather than giving an empty row.
		Object document = provider.parse(json);
		List<String> paths;
		try
		{
			// A definite path to a missing member throws PathNotFoundException, while an
			// indefinite one gives an empty list; both give an empty row.
			paths = JsonPath.using(PATHS).parse(document).read(expression);
		}
		catch (PathNotFoundException e)
		{
			return row;
		}
		if (paths.isEmpty())
			return row;
		Object node = JsonPath.read(document, paths.get(0));
		if (node instanceof Map)
		{
			for (Map.Entry<?, ?> member : ((Map<?, ?>) node).entrySet())
				row.put(member.getKey(), member.getValue() instanceof Map || member.getValue() instanceof List ? provider.toJson(member.getValue()) : member.getValue());
			return row;
		}
		String name = paths.get(0);
		// The last match wins, so "$['a']['b'][0]" gives "b". A path of indexes only, such as
		// "$[0]", keeps the whole path as the name, and escaped quotes stay escaped.
		for (Matcher m = MEMBER.matcher(paths.get(0)); m.find();)
			name = m.group(1);
		row.put(name, node instanceof List ? provider.toJson(node) : node);
		return row;
	}
}
