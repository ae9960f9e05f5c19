/*
 * For a nonzero value with a view present, asks the menu to show its location-required dialog for
 * the notification area setting.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ShowOptionDialogAction extends ViewClickAction {

	final OptionMenu menu;

	ShowOptionDialogAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		if (value != 0) {
			if (target != null) {
				menu.showLocationRequiredDialog(target, AppConfig.notificationArea);
			}
		}
	}

}
