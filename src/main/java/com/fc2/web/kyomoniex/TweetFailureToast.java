/*
 * Shows the cannot-tweet string as a long Toast, with the owning TweetTask's service as context;
 * TweetTask posts it through the service handler.
 */
package com.fc2.web.kyomoniex;

import android.widget.Toast;

/** ツイートが失敗した警告処理
 * 
 */
class TweetFailureToast implements Runnable {
	final TweetTask task;
	
	/** コンストラクタ
	 * 
	 * @param outerTask ツイートタスク
	 */
	TweetFailureToast(TweetTask outerTask) {
		task = outerTask;
	}
	
	@Override
	public void run() {
		Toast.makeText(task.service, R.string.kyomoniex_cannot_tweet, Toast.LENGTH_LONG).show();
	}
}
