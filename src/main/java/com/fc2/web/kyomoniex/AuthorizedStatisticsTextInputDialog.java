/*
 * Puts an authorization check in front of the statistics text input dialog. A click goes to the
 * parent's handling only while TweetSender reports authorization; otherwise the activity shows its
 * not-authorized message.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class AuthorizedStatisticsTextInputDialog extends StatisticsTextInputDialog{
	final StaisticalAnalysisActivity activity;

	AuthorizedStatisticsTextInputDialog(StaisticalAnalysisActivity staisticalAnalysisActivity,
			String message,int line,boolean numberOnly,String posLabel,String intext,
			TextSubmitCallback callback) {
		super(staisticalAnalysisActivity, message, 
				line, numberOnly, posLabel, intext, callback);
		// Kept as the concrete activity type because showMessage and getString are called on it
		// when authorization is missing.
		activity = staisticalAnalysisActivity;
	}

	@Override
	void onViewClick(View v,int item) {
		// The input dialog opens only when TweetSender reports authorization. Otherwise a message
		// is shown.
		if(TweetSender.isAuthorized()){
			super.onViewClick(v,item);
		}else{
			activity.showMessage(activity.getString(R.string.tweet_confirmation),
					activity.getString(R.string.not_autorized));
		}
	}
}
