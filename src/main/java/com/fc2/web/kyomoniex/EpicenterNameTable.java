/*
 * Loads the raw epicenter_name resource once, one CSV line per entry, into a map keyed by each
 * entry's key. It then answers display-name and kana lookups, and returns the queried string
 * unchanged when no entry matches.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/** 震源地名変換表
 * 
 */
public class EpicenterNameTable {
	private static EpicenterNameTable instance = null;
	HashMap entries = new HashMap();
	
	/** コンストラクタ
	 * 
	 */
	private EpicenterNameTable() {
	}
	
	// シングルトン
	public static EpicenterNameTable getInstance(Context context) {
		if (instance == null) {
			instance = new EpicenterNameTable();
			
			InputStream in = context.getResources().openRawResource(R.raw.epicenter_name);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					EpicenterName entry = new EpicenterName(instance, line);
					// A later line with the same key replaces the earlier entry in the map.
					instance.entries.put(entry.getKey(), entry);
				}
				reader.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return instance;
	}
	
	/** 地名の表示名を変換する; エントリが見つからないならそのまま
	 * 
	 * @param entryName エントリ名
	 * @return 表示名
	 */
	public String getName(String entryName) {
		EpicenterName entry = (EpicenterName)entries.get(entryName);
		if (entry != null) {
			// An entry that exists but has a null name returns null rather than entryName; getKana
			// behaves the same way for kana.
			return entry.name;
		}
		return entryName;
	}
	
	/** 地名のふりがなを変換する; エントリが見つからないならそのまま
	 * @param entryName エントリ名
	 * @return ふりがな
	 */
	public String getKana(String entryName) {
		EpicenterName entry = (EpicenterName)entries.get(entryName);
		if (entry != null) {
			return entry.kana;
		}
		return entryName;
	}
}
