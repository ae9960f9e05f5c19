package com.fc2.web.kyomoniex;

class Region {

	/**
	 * This is the index passed to AppConfig.getFlag for this region's on/off state.
	 */
	int flagIndex;
	String name;

	Region(String name, int flagIndex) {
		this.name = name;
		this.flagIndex = flagIndex;
	}
}
