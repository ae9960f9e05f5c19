/*
 * One epicenter name-table entry built from a CSV line; the constructor passes the parsed fields
 * to LocalizedText, which fills key, name and kana through an EpicenterNameListener.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.lib.CsvParser;

public class EpicenterName {
	final EpicenterNameTable table;
	String key, name, kana;
	
	EpicenterName(EpicenterNameTable outerTable, String csvLine) {
		table = outerTable;
		LocalizedText.getInstance().lookupStationName(CsvParser.parseLine(csvLine), new EpicenterNameListener(this));
	}
	
	public String getKey() { return key; }
	
	@Override
	public String toString() {
		return "{" + key + "," + name + "," + kana + "}";
	}
}
