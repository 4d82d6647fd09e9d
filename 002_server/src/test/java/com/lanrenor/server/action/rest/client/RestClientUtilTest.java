/*
 * extractNameValueMap reads comma-separated 'name':'value' pairs in which a backslash escapes a
 * quote, colon or comma. Malformed text throws an index exception instead of returning a result.
 * extractSearchParameters puts each value into a list.
 */
package com.lanrenor.server.action.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The name/value text of the REST client's parameters and headers, and of context-service
 * searches.
 */
class RestClientUtilTest
{
	@Test
	void nameValueText()
	{
		assertEquals(Map.of("a", "1 2", "url", "http://h:1/x", "it's", "x,y"),
				RestClientUtil.extractNameValueMap("'a':'1 2','url':'http\\://h\\:1/x','it\\'s':'x\\,y'"));
		assertTrue(RestClientUtil.extractNameValueMap("").isEmpty());
		// Unquoted text or a name without a value throws; the tests pin these exception types.
		assertThrows(StringIndexOutOfBoundsException.class, () -> RestClientUtil.extractNameValueMap("a:1"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> RestClientUtil.extractNameValueMap("'a'"));
	}

	@Test
	void searchParameters()
	{
		String terms = RestClientUtil.extractSearchParameters("'Context_City':'Oslo','Context_First_Name':'Ann'").toString();
		// The map's text is checked with contains, since the order of its entries is not fixed.
		assertTrue(terms.contains("Context_City=[Oslo]") && terms.contains("Context_First_Name=[Ann]"), terms);
	}
}
