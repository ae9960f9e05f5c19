/*
 * Spinner handler that records the chosen region on the activity and asks the activity to reload
 * its data.
 */
package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.AdapterView;

class RegionSpinnerListener implements AdapterView.OnItemSelectedListener {
	final StaisticalAnalysisActivity activity;

	RegionSpinnerListener(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(AdapterView sp, View view,
			int position, long id) {
		// Reselecting the current region and positions outside regionLabels are skipped, so
		// requestData runs only on a real change.
		if(activity.regionIndex!=position&&position>=0&&position<activity.regionLabels.length){
			activity.regionIndex=position;
			activity.requestData();
		}
	}
}
