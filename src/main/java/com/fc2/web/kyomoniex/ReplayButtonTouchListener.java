/*
 * Routes raw touch events on the replay button to KyoshinMonitorEx. It reads the monitor's
 * panelColor and buttonColor fields, calls showPendingTitle on press and calls replayHistory on
 * release.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

/**
 * Highlights on press; on release restores the button colour and replays history.
 */
class ReplayButtonTouchListener
implements View.OnTouchListener {
	ReplayButtonTouchListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(monitor.panelColor);
			monitor.showPendingTitle();
			break;
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(monitor.buttonColor);
			// performClick reports the release as a click, as Android expects from a touch
			// listener that handles ACTION_UP.
			v.performClick();
			monitor.replayHistory();
			break;
		}
		// Returning false leaves the event to the view's default handling.
		return false;
	}

	final KyoshinMonitorEx monitor;
}
