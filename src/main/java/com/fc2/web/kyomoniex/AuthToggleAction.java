/*
 * Handles turning on automatic tweets. Without authorization it shows a notice, unchecks the
 * toggle and stores 0. With authorization it records the setting and the view on the menu and
 * shows the tweet image warning.
 */
package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.ToggleButton;

class AuthToggleAction extends ViewClickAction {

	final OptionMenu menu;

	AuthToggleAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// Any value other than 1 is ignored.
		if (value == 1) {
			if (!TweetSender.isAuthorized()) {
				menu.showSummaryText(AppConfig.automaticTweets.getTitle(), menu.getString(R.string.msg_application_authentication_required));
				((ToggleButton) target).setChecked(false);
				AppConfig.automaticTweets.setValue(0);
			} else {
				menu.pendingSetting = AppConfig.automaticTweets;
				menu.pendingView = target;
				menu.showTweetImageWarning();
			}
		}
	}

}
