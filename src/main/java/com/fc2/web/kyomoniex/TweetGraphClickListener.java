/*
 * Click listener that lets a view on the statistics screen start the activity's tweetGraph action.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class TweetGraphClickListener implements View.OnClickListener{
	final StaisticalAnalysisActivity activity;

	TweetGraphClickListener(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void onClick(View view) {
		// Forwards the view that was clicked.
		activity.tweetGraph(view);
	}
}
