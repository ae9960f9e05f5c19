/*
 * Wraps monitor.releaseKeepScreenOn as a Runnable, the counterpart of KeepScreenOnRunnable, so it
 * can be posted to a thread.
 */
package com.fc2.web.kyomoniex;

class ReleaseScreenOnRunnable implements Runnable {
	ReleaseScreenOnRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.releaseKeepScreenOn();
	}
	
	final KyoshinMonitorEx monitor;

}
