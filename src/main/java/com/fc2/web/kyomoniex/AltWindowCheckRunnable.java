package com.fc2.web.kyomoniex;

class AltWindowCheckRunnable implements Runnable {
	/**
	 * Runnable wrapper so checkInterstitial can be posted or scheduled.
	 */
	AltWindowCheckRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.checkInterstitial();
	}
	
	final KyoshinMonitorEx monitor;

}
