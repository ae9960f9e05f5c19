/*
 * Carries a parse error message, returned by toString, together with the JsonParser that raised
 * it.
 */
package com.fc2.web.kyomoniex.codec;

class JsonException extends Exception {

	final JsonParser parser;
	CharSequence message;
	
	JsonException(JsonParser parser, CharSequence message) {
		super();
		this.parser = parser;
		this.message = message;
	}
	
	public String toString() {
		return message.toString();
	}
}
