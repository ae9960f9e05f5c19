/*
 * Connects KyoshinMonitorEx to the bound history service. On connect it stores the service on the
 * monitor and registers one listener, chosen by whether a history list exists yet. On disconnect
 * it clears the reference, so other code must null-check monitor.historyService both before
 * binding and after a disconnect.
 */
package com.fc2.web.kyomoniex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound history service on the activity and requests data as soon as it is bound.
 */
class MonitorHistoryConnection implements ServiceConnection {
	MonitorHistoryConnection(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// A ClassCastException follows if the service hands back any other IBinder, such as a
		// proxy from another process.
		HistoryServiceBinder binderInst = (HistoryServiceBinder)binder;
		monitor.historyService = binderInst.getService();
		// With no history list yet, the full history is requested; otherwise only the list,
		// through historyListCallback.
		if (monitor.historyList == null) {
			monitor.historyService.setHistoryListener(monitor.pendingTitleCallback);
		} else {
			monitor.historyService.setSecondaryListener(monitor.historyListCallback);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		monitor.historyService = null;
	}

	final KyoshinMonitorEx monitor;
}
