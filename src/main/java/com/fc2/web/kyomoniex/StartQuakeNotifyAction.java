/*
 * Starts EarthquakeNotificationService with an eqInfoType extra of 3. The cast keeps the extra a
 * byte rather than an int.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.view.View;

class StartQuakeNotifyAction extends ViewClickAction {

	final OptionMenu menu;

	StartQuakeNotifyAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		Intent serviceIntent = new Intent(menu, EarthquakeNotificationService.class);
		serviceIntent.putExtra("eqInfoType", (byte) 3);
		menu.startService(serviceIntent);
	}

}
