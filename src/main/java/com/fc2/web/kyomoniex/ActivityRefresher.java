/*
 * Runnable that calls the activity's checkGraphSize, so the graph size check can be posted to run
 * later.
 */
package com.fc2.web.kyomoniex;

class ActivityRefresher implements Runnable{
	final StaisticalAnalysisActivity activity;

	ActivityRefresher(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void run() {
		activity.checkGraphSize();
	}
}
