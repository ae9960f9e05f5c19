/*
 * Runnable that copies graphView's current bitmap into the graphImage view, doing nothing while
 * either view is null.
 */
package com.fc2.web.kyomoniex;

class UpdateChartImage implements Runnable{
	final StaisticalAnalysisActivity activity;

	UpdateChartImage(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void run() {
		if(activity.graphImage!=null&&activity.graphView!=null)activity.graphImage.setImageBitmap(activity.graphView.getBitmap());
	}
}
