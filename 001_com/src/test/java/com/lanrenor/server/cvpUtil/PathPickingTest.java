package com.lanrenor.server.cvpUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * One node picked out of a JSON or XML answer, as the row the REST client stores.
 */
class PathPickingTest
{
	private static final String JSON = "{\"customers\":[{\"name\":\"Ann\",\"age\":40,\"tags\":[\"vip\"]},{\"name\":\"Bo\",\"age\":7}]}";

	private static final String XML = "<customers><customer id=\"7\"><name>Ann</name><city>Oslo</city></customer><customer id=\"8\"/></customers>";

	@Test
	void jsonPath() throws Exception
	{
		// an object gives its members, arrays among them as JSON text
		assertEquals(Map.of("name", "Ann", "age", 40, "tags", "[\"vip\"]"), JSONPathUtil.evalSingleRow(JSON, "$.customers[0]"));
		// a value is named after the last member of its path; of several matches the first counts
		assertEquals(Map.of("name", "Bo"), JSONPathUtil.evalSingleRow(JSON, "$.customers[?(@.age < 10)].name"));
		// $..name matches both customers, and only the first, Ann, is kept.
		assertEquals(Map.of("name", "Ann"), JSONPathUtil.evalSingleRow(JSON, "$..name"));
		// A path with no match gives an empty row rather than an error.
		assertTrue(JSONPathUtil.evalSingleRow(JSON, "$.missing").isEmpty());
		assertTrue(JSONPathUtil.evalSingleRow(JSON, "$.customers[?(@.age > 99)]").isEmpty());
	}

	@Test
	void xpath() throws Exception
	{
		// An element gives its child elements by name. Its attributes, such as id, are left out.
		assertEquals(Map.of("name", "Ann", "city", "Oslo"), XpathUtil.evalSingleRow(XML, "/customers/customer"));
		assertEquals(Map.of("city", "Oslo"), XpathUtil.evalSingleRow(XML, "//customer[@id='7']/city"));
		// A text node is named after its parent element.
		assertEquals(Map.of("city", "Oslo"), XpathUtil.evalSingleRow(XML, "//city/text()"));
		// An attribute is named after itself.
		assertEquals(Map.of("id", "8"), XpathUtil.evalSingleRow(XML, "//customer[2]/@id"));
		assertTrue(XpathUtil.evalSingleRow(XML, "//phone").isEmpty());
	}
}
