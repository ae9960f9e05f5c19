/*
 * Gives the history button a pressed look and opens the history screen. The colours come from the
 * activity's panelColor and buttonColor fields, and the screen opens on release, after
 * performClick.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

class HistoryButtonTouchListener implements View.OnTouchListener {
final KyoshinMonitorEx activity;
	
	HistoryButtonTouchListener(KyoshinMonitorEx parentActivity) {
		activity = parentActivity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press shows panelColor; release restores buttonColor and opens the history.
			view.setBackgroundColor(activity.panelColor);
			break;
		case MotionEvent.ACTION_UP:
			view.setBackgroundColor(activity.buttonColor);
			view.performClick();
			activity.openHistory();
			break;
		default:
			// A move or cancel leaves the pressed colour in place until an ACTION_UP arrives.
			break;
		}
		// Returning false lets the view's own touch handling run as well.
		return false;
	}
}
