package com.fc2.web.kyomoniex;

class Region {

	/**
	 * This is the index passed to AppConfig.getFlag for this region's on/off state.
	 */
	int switchState;
	String name;

	Region(String s, int i) {
		name = s;
		switchState = i;
	}
}
