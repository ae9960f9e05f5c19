/*
 * Starts EarthquakeNotificationService with a byte eqInfoType of 7 when the always-icon-on-bar
 * setting is true and 8 when it is false. The setting is read at the moment of the click.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.view.View;

class ToggleQuakeServiceAction extends ViewClickAction {

	final OptionMenu menu;

	ToggleQuakeServiceAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		if (AppConfig.alwaysIconOnBar.getBoolean()) {
			Intent serviceIntent = new Intent(menu, EarthquakeNotificationService.class);
			serviceIntent.putExtra("eqInfoType", (byte) 7);
			menu.startService(serviceIntent);
		} else {
			Intent serviceIntent = new Intent(menu, EarthquakeNotificationService.class);
			serviceIntent.putExtra("eqInfoType", (byte) 8);
			menu.startService(serviceIntent);
		}
	}

}
