/*
 * Shows an interstitial ad from whichever network the monitor uses. With nend, adsEnabled is
 * cleared only if the ad is clicked; otherwise it is cleared once a loaded ad is shown, and
 * nothing happens if none is loaded.
 */
package com.fc2.web.kyomoniex;

import net.nend.android.NendAdInterstitial;

class ShowAdRunnable implements Runnable {
	ShowAdRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		if (monitor.useNendAd) {
			NendAdInterstitial.showAd(monitor, new AdClickResetListener(this));
		} else {
			if (monitor.interstitialAd != null && monitor.interstitialAd.isLoaded()) {
				monitor.interstitialAd.show();
				monitor.adsEnabled = false;
			}
		}
	}
	
	final KyoshinMonitorEx monitor;

}
