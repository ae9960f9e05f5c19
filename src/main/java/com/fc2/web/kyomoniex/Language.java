/*
 * Lists the four languages LocalizedText uses to choose name columns.
 */
package com.fc2.web.kyomoniex;

public enum Language {
	JAPANESE,
	CHINA,
	TAIWAN,
	ENGLISH
}
