/*
 * Runnable that asks the nend interstitial library to dismiss its ad through the static dismissAd
 * call, so this can be posted to a thread.
 */
package com.fc2.web.kyomoniex;

import net.nend.android.NendAdInterstitial;

class DismissAdRunnable implements Runnable {
	DismissAdRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		NendAdInterstitial.dismissAd();
	}
	
	final KyoshinMonitorEx monitor;

}
