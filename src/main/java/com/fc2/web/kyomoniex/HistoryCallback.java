/*
 * Stores a loaded history list on the KyoshinHistory activity and posts its refreshTask to the UI
 * thread.
 */
package com.fc2.web.kyomoniex;

import java.util.ArrayList;

class HistoryCallback implements ListCallback {
	final KyoshinHistory activity;
	
	HistoryCallback(KyoshinHistory parentActivity) {
		activity = parentActivity;
	}
	
	@Override
	public void onItemsLoaded(ArrayList list) {
		activity.historyList = list;
		activity.runOnUiThread(activity.refreshTask);
	}
}
