/*
 * Takes the confirmed share text and starts a ShareTask, whose work runs on AsyncTask's background
 * thread.
 */
package com.fc2.web.kyomoniex;

class ShareHandler extends TextSubmitCallback{
	final StaisticalAnalysisActivity activity;

	ShareHandler(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		super(staisticalAnalysisActivity);
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void submit(String result) {
		new ShareTask(this).execute(result);
	}
}
