/*
 * Gives the share button press feedback and starts sharing. Touch down paints the panel color and
 * shows the pending title; touch up restores the button color, performs the click and calls share
 * on the playback listener if one is set. It returns false, so the event is not consumed.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

import com.fc2.web.kyomoniex.quake.PlaybackMode;

class ShareButtonTouchListener
implements View.OnTouchListener {
	ShareButtonTouchListener(final KyoshinMonitorEx monitor) {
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
			
			if (PlaybackMode.listener != null) {
				PlaybackMode.listener.share();
			}
			break;
		}
		return false;
	}

	final KyoshinMonitorEx monitor;

}
