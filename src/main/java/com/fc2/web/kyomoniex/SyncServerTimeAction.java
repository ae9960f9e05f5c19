/*
 * If a playback listener exists and the EewClock sync state is 0, it seeks playback to 0, resumes
 * it and closes the menu. In any other sync state it shows a notice that the time cannot be
 * adjusted during replay.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.PlaybackMode;

class SyncServerTimeAction extends ViewClickAction {

	final OptionMenu menu;

	SyncServerTimeAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		// With no playback listener the click is ignored and the menu stays open.
		if (PlaybackMode.listener != null) {
			if (EewClock.syncState.get() == 0) {
				PlaybackMode.listener.seekTo(0L);
				PlaybackMode.listener.resume();

				// アクティビティを終了する。
				menu.finish();
			} else {
				menu.showSummaryText(menu.getString(R.string.sync_server_time), menu.getString(R.string.cannot_adjust_when_replay));
			}
		}
	}

}
