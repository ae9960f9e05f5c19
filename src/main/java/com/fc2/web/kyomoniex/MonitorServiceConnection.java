/*
 * Binds the activity to the monitor service. On connect it takes the service from the
 * ServiceBinder, stores it as monitorController and attaches the activity to it; on disconnect it
 * clears monitorController, so callers must check it for null.
 */
package com.fc2.web.kyomoniex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MonitorServiceConnection implements ServiceConnection {
	MonitorServiceConnection(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		monitor.monitorController = ((ServiceBinder)binder).getService();
		monitor.monitorController.attachMonitor(monitor);
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		monitor.monitorController = null;
	}
	
	final KyoshinMonitorEx monitor;

}
