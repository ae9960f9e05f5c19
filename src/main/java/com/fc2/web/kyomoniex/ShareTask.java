/*
 * AsyncTask that posts the activity's current graph bitmap with the given text through
 * BitmapTweetTask.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

class ShareTask extends AsyncTask<String,String,Void> {
	final ShareHandler handler;

	ShareTask(ShareHandler shareHandler) {
		handler=shareHandler;
	}
	
	
	@Override
	protected Void doInBackground(String... arg) {
		// arg[0] is the submitted text; while graphView is null nothing is posted.
		if(handler.activity.graphView!=null)
			new BitmapTweetTask(handler.activity, arg[0], handler.activity.graphView.getBitmap()).run();
		return null;
	}


}
