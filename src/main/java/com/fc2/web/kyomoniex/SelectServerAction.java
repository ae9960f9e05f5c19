/*
 * Menu click action that sends the source chosen in the serverConnect setting to the shared
 * PlaybackMode listener. It ignores the clicked view and value.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

import com.fc2.web.kyomoniex.quake.PlaybackMode;

class SelectServerAction extends ViewClickAction {

	final OptionMenu menu;

	SelectServerAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// Without a playback listener there is no seek. The target comes from the serverConnect
		// setting.
		if (PlaybackMode.listener != null) {
			PlaybackMode.listener.selectSource(AppConfig.serverConnect.getInt());
		}
	}

}
