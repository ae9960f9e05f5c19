package com.fc2.web.kyomoniex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class HistoryServiceConnection implements ServiceConnection {
	final KyoshinHistory activity;
	
	HistoryServiceConnection(KyoshinHistory parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a HistoryServiceBinder or this cast throws; the listener is registered as
		// soon as binding succeeds.
		HistoryServiceBinder binder = (HistoryServiceBinder)service;
		activity.historyService = binder.getService();
		activity.historyService.setSecondaryListener(activity.dataListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so the activity stops using a service that is gone.
		activity.historyService = null;
	}
}
