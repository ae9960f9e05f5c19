/*
 * Links the statistics service to the activity: it stores the service on connect and clears it on
 * disconnect.
 */
package com.fc2.web.kyomoniex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class StatsServiceConnection implements ServiceConnection {
	final StaisticalAnalysisActivity activity;

	StatsServiceConnection(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// The cast expects the binder to be a StatsServiceBinder. requestData comes after the
		// service is stored, so this first load has a service to use.
		StatsServiceBinder serviceBinder=(StatsServiceBinder)binder;
		activity.service = serviceBinder.getService();
		activity.requestData();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		activity.service = null;
	}
}
