/*
 * Wraps monitor.updateKeepScreenOn as a Runnable so it can be posted, for example to the UI
 * thread.
 */
package com.fc2.web.kyomoniex;

class KeepScreenOnRunnable
implements Runnable {
	KeepScreenOnRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.updateKeepScreenOn();
	}
	
	final KyoshinMonitorEx monitor;

}
