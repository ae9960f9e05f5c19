/*
 * Wraps monitor.populateHistoryList as a Runnable so the history list can be refilled from a
 * posted task.
 */
package com.fc2.web.kyomoniex;

class UpdateRunnable
implements Runnable {
	UpdateRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.populateHistoryList();
	}
	
	final KyoshinMonitorEx monitor;

}
