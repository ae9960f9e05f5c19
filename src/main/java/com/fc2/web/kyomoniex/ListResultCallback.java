package com.fc2.web.kyomoniex;

import java.util.ArrayList;

/**
 * Stores the loaded items, then updates the UI on the UI thread through historyListUpdate.
 */
class ListResultCallback
implements ListCallback {
	ListResultCallback(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemsLoaded(final ArrayList items) {
		monitor.historyItems = items;
		monitor.runOnUiThread(monitor.historyListUpdate);
	}
	
	final KyoshinMonitorEx monitor;

}
