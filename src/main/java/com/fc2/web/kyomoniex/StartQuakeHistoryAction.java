/*
 * Starts EarthquakeHistoryService with an eqInfoType extra of 4. The cast keeps the extra a byte
 * rather than an int.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.view.View;

class StartQuakeHistoryAction extends ViewClickAction {

	final OptionMenu menu;

	StartQuakeHistoryAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		Intent historyServiceIntent = new Intent(menu, EarthquakeHistoryService.class);
		historyServiceIntent.putExtra("eqInfoType", (byte) 4);
		menu.startService(historyServiceIntent);
	}

}
