/*
 * Calls the activity's refreshList when run, so it can be posted through runOnUiThread.
 */
package com.fc2.web.kyomoniex;

class RefreshRunnable implements Runnable {
	final KyoshinHistory activity;
	
	RefreshRunnable(KyoshinHistory parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void run() {
		activity.refreshList();
	}
}
