/*
 * Turns the date and time chosen in the option menu into a playback position. In debug mode it
 * passes that position to EewClock.tryUpdate and toasts any message; otherwise it switches to
 * playback at that position. The menu is then closed. Clicks do nothing when there is no playback
 * listener.
 */
package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.Toast;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.PlaybackMode;

import java.util.Calendar;

class ApplyDateTimeAction extends ViewClickAction {

	final OptionMenu menu;

	ApplyDateTimeAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		if (PlaybackMode.listener != null) {
			Calendar calendar = Calendar.getInstance(OptionMenu.calendar.getTimeZone());
			// The menu keeps a 1-based month and Calendar wants a 0-based one. Seconds are set to
			// 0.
			calendar.set(menu.calendarYear, menu.calendarMonth - 1, menu.calendarDay, menu.calendarHour, menu.calendarMinute, 0);
			long position = calendar.getTimeInMillis() - 2000 - PlaybackMode.listener.getPrimaryOffset();

			if (AppState.debugMode) {
				String message = EewClock.tryUpdate(position, 2);
				if (message != null) {
					Toast.makeText(menu, message, Toast.LENGTH_LONG).show();
				}
			} else {
				PlaybackMode.setPlaybackMode(true, position, 2);
			}

			menu.finish();
		}
	}

}
