package com.fc2.web.kyomoniex.codec;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class JsonParserTest {

	private static HashMap parse(String json) {
		JsonParser parser = new JsonParser(json);
		parser.parse();
		return parser.getResult();
	}

	@Test
	public void readsObjectsArraysNumbersAndBooleans() {
		HashMap result = parse("{\"a\": 12, \"b\": -3.5, \"c\": \"text\", \"d\": [1, true, {\"e\": false}], \"f\": {}}");
		assertEquals(12, result.get("a"));
		assertEquals(-3.5, result.get("b"));
		assertEquals("text", result.get("c"));
		List d = (List) result.get("d");
		assertEquals(1, d.get(0));
		assertEquals(Boolean.TRUE, d.get(1));
		assertEquals(Boolean.FALSE, ((HashMap) d.get(2)).get("e"));
		assertTrue(((HashMap) result.get("f")).isEmpty());
	}

	@Test
	public void stopsAtWhatItRefuses() {
		// null and a bare word are no value of this dialect: what came before them stays
		HashMap result = parse("{\"a\": 1, \"b\": null, \"c\": 2}");
		assertEquals(1, result.get("a"));
		assertFalse(result.containsKey("c"));
		assertTrue(parse("[1, 2]").isEmpty());
		assertFalse(parse("{\"t\": trueish}").containsKey("t"));
	}
}
