package com.fc2.web.kyomoniex;

class AltWindowCheckRunnable implements Runnable {
	/**
	 * Runnable wrapper so checkAltWindow can be posted or scheduled.
	 */
	AltWindowCheckRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.checkAltWindow();
	}
	
	final KyoshinMonitorEx monitor;

}
