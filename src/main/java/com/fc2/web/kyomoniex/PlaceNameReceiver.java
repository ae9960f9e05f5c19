/*
 * Receives the two place names that fillPlaceNames picks for the current language.
 */
package com.fc2.web.kyomoniex;

public interface PlaceNameReceiver {

	void setPrimaryName(String name);

	void setSecondaryName(String name);

}
