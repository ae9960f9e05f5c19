/*
 * Lets the activity's main handler run checkInterstitial later. initAds and checkInterstitial post
 * it with the ad interval as the delay.
 */
package com.fc2.web.kyomoniex;

class InterstitialCheckRunnable implements Runnable {
	/**
	 * Runnable wrapper so checkInterstitial can be posted or scheduled.
	 */
	InterstitialCheckRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.checkInterstitial();
	}
	
	final KyoshinMonitorEx monitor;

}
