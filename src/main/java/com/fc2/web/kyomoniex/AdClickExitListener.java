/*
 * Exits the app from an interstitial ad click, whatever the click type. adsEnabled is cleared
 * before exitApp, so any later checkInterstitial call returns without showing another ad.
 */
package com.fc2.web.kyomoniex;

import net.nend.android.NendAdInterstitial;
import net.nend.android.NendAdInterstitial.NendAdInterstitialClickType;

/**
 * Any click on the interstitial disables ads, then exits the app.
 */
class AdClickExitListener
implements NendAdInterstitial.OnClickListener {
	AdClickExitListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final NendAdInterstitialClickType clickType) {
		monitor.adsEnabled = false;
		monitor.exitApp();
	}
	
	final KyoshinMonitorEx monitor;

}
