/*
 * Recursive-descent parser over JsonLexer. It turns a document whose top level is an object into
 * nested HashMap and ArrayList values with String, Integer, Double, Boolean and null leaves. Call
 * parse() once, then getResult().
 */
package com.fc2.web.kyomoniex.codec;

import java.util.ArrayList;
import java.util.HashMap;

public class JsonParser {

	private HashMap result;
	JsonLexer lexer;
	
	
	public JsonParser(String json) {
		result = new HashMap();
		lexer = new JsonLexer(json);
	}
	
	/**
	 * expect reads a new token and checks it; expectType checks a token that has already been
	 * read.
	 */
	private void expect(int tokenType) throws JsonException {
		int nextType;
		
		nextType = lexer.nextToken();
		
		if (nextType != tokenType) {
			throw new JsonException(this, "Expect:" + tokenType + " " + lexer.getRemaining());
		}
	}
	
	private void expectType(int nextType, int tokenType) throws JsonException {
		if (nextType != tokenType) {
			throw new JsonException(this, "Expect:" + tokenType + " " + lexer.getRemaining());
		}
	}
	
	/**
	 * Runs after '[' has been consumed. A trailing comma before ']' is accepted, but "[1,,2]"
	 * fails at the second comma.
	 */
	private void parseArray(ArrayList result) throws JsonException {
		int nextType;
			do {
			nextType = lexer.nextToken();
			if (nextType == JsonLexer.TOKEN_ARRAY_END) {
				break;
			}
			
			result.add(parseValue(nextType));

			nextType = lexer.nextToken();
		} while (nextType != JsonLexer.TOKEN_ARRAY_END && nextType == JsonLexer.TOKEN_COMMA);
		
		expectType(nextType, JsonLexer.TOKEN_ARRAY_END);
	}

	/**
	 * A token that is neither a string key nor '}' is passed over while commas follow, so
	 * {,"a":1,} gives {a=1}. With duplicate keys, the later value wins.
	 */
	private void parseObject(HashMap result) throws JsonException {
		int nextType;
		do {
			nextType = lexer.nextToken();
			if (nextType == JsonLexer.TOKEN_OBJECT_END) {
				break;
			} else if (nextType == JsonLexer.TOKEN_STRING) {
				String keyStr = lexer.token;

				expect(JsonLexer.TOKEN_COLON);

				nextType = lexer.nextToken();
				result.put(keyStr, parseValue(nextType));

				nextType = lexer.nextToken();
			}
		} while (nextType != JsonLexer.TOKEN_OBJECT_END && nextType == JsonLexer.TOKEN_COMMA);
		
		expectType(nextType, JsonLexer.TOKEN_OBJECT_END);
	}
	
	private Object parseValue(int nextType) throws JsonException {
		switch (nextType) {
		default:
		{
			throw new JsonException(this, "Syntax Error: " + lexer.getRemaining());
		}
		case JsonLexer.TOKEN_STRING:
			return lexer.token;
		case JsonLexer.TOKEN_INTEGER:
			// A number outside int range makes Integer.parseInt throw NumberFormatException, which
			// parse() does not catch.
			return Integer.parseInt(lexer.token);
		case JsonLexer.TOKEN_DOUBLE:
			return Double.parseDouble(lexer.token);
		case JsonLexer.TOKEN_BOOLEAN:
			return Boolean.parseBoolean(lexer.token);
		case JsonLexer.TOKEN_NULL:
			return null;
		case JsonLexer.TOKEN_OBJECT_START:
		{
			HashMap inner = new HashMap();
			parseObject(inner);
			return inner;
		}
		case JsonLexer.TOKEN_ARRAY_START:
		{
			ArrayList inner = new ArrayList();
			parseArray(inner);
			return inner;
		}
		}
	}

	public HashMap getResult() {
		return this.result;
	}
	
	/**
	 * Errors are only printed. The result keeps any entries stored before the error, and nothing
	 * after the closing brace is read.
	 */
	public void parse() {
		try {
			expect(JsonLexer.TOKEN_OBJECT_START);
			parseObject(result);
		} catch (JsonException e) {
			System.out.println(e.toString());
		}
	}
}
