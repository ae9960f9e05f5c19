/*
 * Lets LocalizedText.fillPlaceNames write names straight into a station's package-private name
 * fields.
 */
package com.fc2.web.kyomoniex;

class SeismicStationNameSetter implements PlaceNameReceiver {
	final SeismicStation owner;
	
	SeismicStationNameSetter(SeismicStation owner) {
		this.owner = owner;
	}

	@Override
	public void setPrimaryName(String name) {
		owner.primaryName = name;
	}

	@Override
	public void setSecondaryName(String name) {
		owner.secondaryName = name;
	}

}
