/*
 * Stores tweetsWaveImage and the clicked view in OptionMenu's pending fields before
 * showTweetImageWarning runs. Any other value does nothing here.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class WaveImageWarningAction extends ViewClickAction {

	final OptionMenu menu;

	WaveImageWarningAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// Only value 1 holds the change back behind the tweet image warning.
		if (value == 1) {
			menu.pendingSetting = AppConfig.tweetsWaveImage;
			menu.pendingView = target;
			menu.showTweetImageWarning();
		}
	}

}
