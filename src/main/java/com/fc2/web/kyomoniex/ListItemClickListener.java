package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.Token;

/**
 * Starts playback of the tapped history entry, shifted by the listener's time offset.
 */
class ListItemClickListener implements AdapterView.OnItemClickListener {
	ListItemClickListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		int theIndex = position;
		if (monitor.historyItems == null) {
			return;
		}
		// the list shows the newest entry first
		theIndex = monitor.historyItems.size() - 1 - theIndex;
		// E.g. with 5 items, row 0 maps to index 4.
		Token ticket = (Token)monitor.historyItems.get(theIndex);
		if (ticket != null && PlaybackMode.listener != null) {
			// The clock starts 12 s before the entry time; any message returned is shown as a
			// toast.
			String message = EewClock.tryUpdate(ticket.getTime() - 12000L
					- PlaybackMode.listener.getPrimaryOffset(), 1);
			PlaybackMode.startPlayback(ticket.getId());
			if (message != null) {
				Toast.makeText(monitor, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	final KyoshinMonitorEx monitor;

}
