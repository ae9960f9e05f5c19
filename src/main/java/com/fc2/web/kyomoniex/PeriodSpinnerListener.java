/*
 * Turns a period spinner choice into a data reload: it stores the new index on the activity, then
 * calls requestData. periodLabels bounds the valid positions.
 */
package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.AdapterView;

class PeriodSpinnerListener implements AdapterView.OnItemSelectedListener {
	final StaisticalAnalysisActivity activity;

	PeriodSpinnerListener(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	/**
	 * An emptied selection leaves periodIndex and the loaded data as they were.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(AdapterView spinner, View view,
			int position, long id) {
		// Selecting the current item again, or a position out of range, does not reload the data.
		if(activity.periodIndex!=position&&position>=0&&position<activity.periodLabels.length){
			activity.periodIndex=position;
			activity.requestData();
		}
	}
}
