/*
 * Debug action that replays a sample earthquake CSV line. The clicked index picks the line from
 * the menu's sampleEarthquakeData; it is logged and then fed to EewFeed.dispatchCsv.
 */
package com.fc2.web.kyomoniex;

import android.util.Log;
import android.view.View;

import com.fc2.web.kyomoniex.quake.EewFeed;

class EewTestAction extends ViewClickAction {
	final OptionMenu menu;

	EewTestAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View v, int index) {
		// index selects a sample CSV line and must be within sampleEarthquakeData's bounds.
		String csv = menu.sampleEarthquakeData[index];
		Log.d("kyomoniex", csv);
		EewFeed.dispatchCsv(csv);
	}
}
