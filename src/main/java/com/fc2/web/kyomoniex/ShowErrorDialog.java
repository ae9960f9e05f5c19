/*
 * Runnable that shows a one-button alert with the activity's title and message.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;

class ShowErrorDialog implements Runnable{
	final StaisticalAnalysisActivity activity;

	ShowErrorDialog(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	@Override
	public void run() {
		// title and message are read only when run executes, so the activity must set them before
		// this runs.
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
		alertDialog.setTitle(activity.title);
		alertDialog.setMessage(activity.message);
		alertDialog.setPositiveButton(R.string.close, new DialogDismissListener(this));
		AlertDialog dialog=alertDialog.create();
		dialog.show();
	}
}
