/*
 * Touch handler for the live button. A press also asks the activity to show the pending history
 * title again; a release restores the normal colour, performs the click and returns the clock to
 * the present through resetReplay.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

/**
 * Same press highlight as the primary button, but release resets the replay instead.
 */
class LiveButtonTouchListener
implements View.OnTouchListener {
	LiveButtonTouchListener(final KyoshinMonitorEx monitor) {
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
			v.performClick();
			monitor.resetReplay();
			break;
		}
		// Returning false lets the view's own touch handling run after this listener.
		return false;
	}

	final KyoshinMonitorEx monitor;

}
