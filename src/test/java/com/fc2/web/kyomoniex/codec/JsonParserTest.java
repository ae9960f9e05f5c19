/*
 * Runs JsonParser through parse, which returns the top-level object as a HashMap. Numbers come
 * back as Integer or Double, arrays as Lists, nested objects as HashMaps and null as a key that is
 * present with a null value. The last test shows how parsing stops when a value is refused.
 */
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
	public void readsNullsEscapesAndTrailingSpace() {
		HashMap result = parse("{\"a\": null, \"b\": \"say \\\"hi\\\" \\\\ \\u00e9\\n\", \"c\": 2}\n");
		assertTrue(result.containsKey("a"));
		assertNull(result.get("a"));
		assertEquals("say \"hi\" \\ \u00e9\n", result.get("b"));
		assertEquals(2, result.get("c"));
		// Tests JsonLexer alone: after the '{' and '}' tokens, the trailing space and newline must
		// be skipped so that TOKEN_END comes next.
		JsonLexer lexer = new JsonLexer("{} \n");
		lexer.nextToken();
		lexer.nextToken();
		assertEquals(JsonLexer.TOKEN_END, lexer.nextToken());
	}

	@Test
	public void stopsAtWhatItRefuses() {
		// A bare word is no value: what came before it stays
		HashMap result = parse("{\"a\": 1, \"b\": nothing, \"c\": 2}");
		assertEquals(1, result.get("a"));
		assertFalse(result.containsKey("c"));
		// A document whose top level is an array gives an empty map rather than an error.
		assertTrue(parse("[1, 2]").isEmpty());
		// "trueish" is refused as a whole rather than read as true followed by extra letters, so t
		// is absent.
		assertFalse(parse("{\"t\": trueish}").containsKey("t"));
	}
}
