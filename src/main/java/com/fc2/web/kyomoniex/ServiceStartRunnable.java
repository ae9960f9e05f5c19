/*
 * Syncs push registration for the activity on every run, and starts KmexService only when
 * AppState.debugMode is set.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;

class ServiceStartRunnable implements Runnable {
	ServiceStartRunnable(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		PushRegistrationManager.getInstance().syncRegistration(monitor);
		if (AppState.debugMode) {
			Intent intent = new Intent(monitor, KmexService.class);
			monitor.startService(intent);
		}
	}
	
	final KyoshinMonitorEx monitor;

}
