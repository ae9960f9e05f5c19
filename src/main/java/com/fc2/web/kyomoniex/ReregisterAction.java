/*
 * Menu click action that always calls PushRegistrationManager.refreshOnActivityStart with the
 * menu. It ignores the clicked view and value.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

/**
 * On click, re-runs the push registration refresh for the menu.
 */
class ReregisterAction extends ViewClickAction {

	final OptionMenu menu;

	ReregisterAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
		registrationManager.refreshOnActivityStart(menu);
	}

}
