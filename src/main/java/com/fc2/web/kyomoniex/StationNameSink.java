package com.fc2.web.kyomoniex;

/**
 * Receives the three station names LocalizedText.lookupStationName picks per language.
 */
public interface StationNameSink {

	void setPrimaryName(String name);

	void setSecondaryName(String name);

	void setTertiaryName(String name);

}
