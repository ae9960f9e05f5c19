/*
 * Splits a JSON string into tokens on demand. nextToken skips whitespace, returns a TOKEN_
 * constant, and leaves the token text in token (unescaped for strings) and its start in
 * tokenStart. pos marks where the next call begins. JsonParser pulls tokens one at a time and uses
 * getRemaining for its error messages.
 */
package com.fc2.web.kyomoniex.codec;

public class JsonLexer {

	/**
	 * TOKEN_UNKNOWN marks input that no rule matches; TOKEN_END means the input is used up.
	 */
	static final int TOKEN_UNKNOWN = -1;
	static final int TOKEN_END = 0;
	static final int TOKEN_OBJECT_START = 1;
	static final int TOKEN_OBJECT_END = 2;
	static final int TOKEN_ARRAY_START = 3;
	static final int TOKEN_ARRAY_END = 4;
	static final int TOKEN_COLON = 5;
	static final int TOKEN_COMMA = 6;
	static final int TOKEN_STRING = 7;
	static final int TOKEN_INTEGER = 8;
	static final int TOKEN_DOUBLE = 9;
	static final int TOKEN_BOOLEAN = 10;
	static final int TOKEN_NULL = 11;

	public String input;
	public int length = 0;
	public int tokenStart = 0;
	public String token;
	
	private int pos = 0;
	
	JsonLexer(String input) {
		this.input = input;
		length = this.input.length();
		pos = 0;
	}
	
	private int readSingle(int tokenType) {
		int startPos = pos;
		++pos;
		token = input.substring(startPos, pos);
		return tokenType;
	}

	/**
	 * The caller has already matched the first letter. The remaining letters must follow, and so
	 * must a character that is not a letter, digit or '_', so "nullx" is TOKEN_UNKNOWN. On failure
	 * pos goes back to the start of the word.
	 */
	private int readLiteral(int tokenType, char... ExpectChar) {
		int startPos = pos;
		++pos;
		
		for (int i = 0; i < ExpectChar.length; ++i) {
			if (pos >= length) {
				token = input.substring(startPos);
				pos = startPos;
				return TOKEN_UNKNOWN;
			}
			if (input.charAt(pos) != ExpectChar[i]) {
				token = input.substring(startPos);
				pos = startPos;
				return TOKEN_UNKNOWN;
			}
			++pos;
		}
		
		if (pos >= length) {
			token = input.substring(startPos);
		} else {
			char next = input.charAt(pos);
			if (Character.isLetterOrDigit(next) || next =='_') {
				token = input.substring(startPos);
				pos = startPos;
				return TOKEN_UNKNOWN;
			} else {
				token = input.substring(startPos, pos);
			}
		}
		return tokenType;
	}
	
	/** 次のトークンを読み込みます 
	 * @return 次のトークン
	 * */
	public int nextToken() {
		char nextChar;
		int startPos;

		// 空文字列
		if (input == null || pos >= length) return TOKEN_END;

		// スペース、タブ、改行を無視する
		tokenStart = pos;
		nextChar = input.charAt(pos);
		// tokenStart was recorded before this skip, so getRemaining includes the leading
		// whitespace.
		while (Character.isWhitespace(nextChar)) {
			++pos;
			if (pos >= length) return TOKEN_END;
			nextChar = input.charAt(pos);
		}

		// 1文字の終端
		if (nextChar == '{') {
			return readSingle(TOKEN_OBJECT_START);
		}
		if (nextChar == '}') {
			return readSingle(TOKEN_OBJECT_END);
		}
		if (nextChar == ':') {
			return readSingle(TOKEN_COLON);
		}
		if (nextChar == ',') {
			return readSingle(TOKEN_COMMA);
		}
		if (nextChar == '[') {
			return readSingle(TOKEN_ARRAY_START);
		}
		if (nextChar == ']') {
			return readSingle(TOKEN_ARRAY_END);
		}

		// 文字列
		if (nextChar == '"') {
			++pos;
			
			if (pos >= length) return TOKEN_UNKNOWN;
			
			nextChar = input.charAt(pos);
			startPos = pos;
			StringBuilder value = new StringBuilder();
			
			while (nextChar != '"') {
				// Escapes: \" \\ \/ \b \f \n \r \t, and u with four hex digits.
				if (nextChar == '\\' && pos + 1 < length) {
					nextChar = input.charAt(++pos);
					int escape = "bfnrt".indexOf(nextChar);
					if (escape >= 0) {
						nextChar = "\b\f\n\r\t".charAt(escape);
					} else if (nextChar == 'u') {
						try {
							nextChar = (char) Integer.parseInt(input.substring(pos + 1, pos + 5), 16);
						} catch (RuntimeException e) {
							token = input.substring(startPos);
							return TOKEN_UNKNOWN;
						}
						pos += 4;
					}
				}
				value.append(nextChar);
				++pos;
				// Reaching the end before a closing quote gives TOKEN_UNKNOWN, with token holding
				// the rest of the input.
				if (pos >= length) {
					token = input.substring(startPos);
					return TOKEN_UNKNOWN;
				}
				nextChar = input.charAt(pos);
			}
			
			token = value.toString();
			++pos;
			return TOKEN_STRING;
		}
		
		// 数値
		if (nextChar == '-' || Character.isDigit(nextChar)) {
			// Accepts an optional minus, digits, then optionally '.' and more digits. Exponents
			// are not read: "1e5" gives INTEGER "1", and the next call sees 'e' as TOKEN_UNKNOWN.
			startPos = pos;

			++pos;
			if (pos >= length) {
				if (nextChar == '-') return TOKEN_UNKNOWN;
				token = input.substring(startPos);
				return TOKEN_INTEGER;
			}
			
			nextChar = input.charAt(pos);
			while (Character.isDigit(nextChar)) {
				++pos;
				if (pos >= length) {
					token = input.substring(startPos);
					return TOKEN_INTEGER;
				}
				nextChar = input.charAt(pos);
			}
			
			if (nextChar == '.') {
				++pos;
				if (pos >= length) {
					token = input.substring(startPos);
					return TOKEN_DOUBLE;
				}
				nextChar = input.charAt(pos);
				while (Character.isDigit(nextChar)) {
					++pos;
					if (pos >= length) {
						token = input.substring(startPos);
						return TOKEN_DOUBLE;
					}
					nextChar = input.charAt(pos);
				}
				
				token = input.substring(startPos, pos);
				return TOKEN_DOUBLE;
			}
			token = input.substring(startPos, pos);
			return TOKEN_INTEGER;
		}
		
		// 予約語
		if (nextChar == 'f') return readLiteral(TOKEN_BOOLEAN, 'a', 'l', 's', 'e');
		if (nextChar == 't') return readLiteral(TOKEN_BOOLEAN, 'r', 'u', 'e');
		if (nextChar == 'n') return readLiteral(TOKEN_NULL, 'u', 'l', 'l');
		
		return TOKEN_UNKNOWN;
	}
	
	/**
	 * Returns the input from the start of the last token, including any whitespace before it, to
	 * the end.
	 */
	public String getRemaining() {
		return input.substring(tokenStart);
	}
}
