/*
 * Holds back the displayWhenScreenlock change behind OptionMenu's warning dialog. Any value other
 * than 0 does nothing here.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ScreenlockDisplayWarningAction extends ViewClickAction {

	final OptionMenu menu;

	ScreenlockDisplayWarningAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// Only value 0 stores the pending setting and view, then shows the warning.
		if (value == 0) {
			menu.pendingSetting = AppConfig.displayWhenScreenlock;
			menu.pendingView = target;
			menu.showImageAttachWarning();
		}
	}

}
