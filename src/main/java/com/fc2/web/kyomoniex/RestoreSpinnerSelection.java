/*
 * Runnable that restores the saved period and region indexes and moves both spinners to them.
 */
package com.fc2.web.kyomoniex;

import android.widget.Spinner;

class RestoreSpinnerSelection implements Runnable{
	final StaisticalAnalysisActivity activity;

	RestoreSpinnerSelection(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void run() {
		// The indexes are set before setSelection, so a handler such as RegionSpinnerListener sees
		// no change and does not request data again.
		activity.periodIndex=activity.lastPeriodIndex;
		activity.regionIndex=activity.lastRegionIndex;
		Spinner spinner1=(Spinner)activity.findViewById(R.id.spinner1);
		spinner1.setSelection(activity.periodIndex);
		Spinner spinner2=(Spinner)activity.findViewById(R.id.spinner2);
		spinner2.setSelection(activity.regionIndex);
	}
}
