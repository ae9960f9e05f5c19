/*
 * Stops further interstitial ads once the user clicks one, by clearing the monitor's adsEnabled
 * flag through the ShowAdRunnable that created this listener.
 */
package com.fc2.web.kyomoniex;

import net.nend.android.NendAdInterstitial;
import net.nend.android.NendAdInterstitial.NendAdInterstitialClickType;

class AdClickResetListener implements NendAdInterstitial.OnClickListener {
	AdClickResetListener(final ShowAdRunnable parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final NendAdInterstitialClickType clickType) {
		parent.monitor.adsEnabled = false;
	}
	
	final ShowAdRunnable parent;

}
