/*
 * Refreshes the screen from state the monitor holds: night mode, the info and status lines, the
 * pending earthquake title and the map image. The view work runs while holding the lock of
 * renderTask, so it cannot overlap other code synchronized on that object. The interstitial check
 * runs after the lock is released, and only when the playback mode is 4.
 */
package com.fc2.web.kyomoniex;

import android.annotation.TargetApi;
import android.os.Build;

import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.PlaybackMode;

class UiUpdateRunnable
implements Runnable {
	UiUpdateRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void run() {
		synchronized (monitor.renderTask) {
			// Night mode is switched only when it differs from the cutoff state, which avoids
			// repeated setNightMode calls.
			if (EewSource.isCutoffPassed()) {
				if (!monitor.nightMode) {
					monitor.setNightMode(true);
				}
			} else if (monitor.nightMode) {
				monitor.setNightMode(false);
			}
			// With an info view, the station name and the status go to separate views; without
			// one, the status view shows the name during an alert and the status otherwise.
			if (monitor.infoView != null) {
				if (monitor.lastAlert != null) {
					if (monitor.lastObsName != null) {
						monitor.infoView.setText(monitor.lastObsName);
					}
				} else {
					monitor.infoView.setText("");
				}
				if (monitor.statusText != null) {
					monitor.statusView.setText(monitor.statusText);
				}
			} else {
				if (monitor.lastAlert != null) {
					if (monitor.lastObsName != null) {
						monitor.statusView.setText(monitor.lastObsName);
					}
				} else if (monitor.statusText != null) {
					monitor.statusView.setText(monitor.statusText);
				}
			}
			if (monitor.lastEqView != null) {
				// titleRefreshesLeft counts the refreshes left that show the pending title, e.g. 3 shows
				// it three times, then blanks it.
				if (monitor.titleRefreshesLeft > 0 && AppConfig.historyOnMap.getBoolean()) {
					if (monitor.pendingTitle != null) {
						monitor.lastEqView.setText(monitor.pendingTitle);
					}
					monitor.titleRefreshesLeft--;
				} else {
					monitor.lastEqView.setText("");
				}
			}
			monitor.acMapView.setImageBitmap(monitor.renderer.getBuffer());
		}
		if (PlaybackMode.listener.mode.get() == 4) {
			monitor.checkInterstitial();
		}
	}
	
	final KyoshinMonitorEx monitor;

}
