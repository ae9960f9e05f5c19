/*
 * Stores the three names a station-name lookup reports into the given EpicenterName, as its key,
 * its display name and its kana.
 */
package com.fc2.web.kyomoniex;

class EpicenterNameListener implements StationNameSink {
	final EpicenterName name;

	EpicenterNameListener(EpicenterName epicenter) {
		name = epicenter;
	}
	
	@Override
	public void setPrimaryName(String value) {
		name.key = value;
	}

	@Override
	public void setSecondaryName(String value) {
		name.name = value;
	}

	@Override
	public void setTertiaryName(String value) {
		name.kana = value;
	}
}
