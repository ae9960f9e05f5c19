/*
 * Sends the first string argument as a tweet on a background thread while the service's wake lock
 * is held. On a TwitterException it posts a failure toast through the service handler. On success
 * or failure, onPostExecute then releases the lock and stops the service.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import twitter4j.TwitterException;

/** メッセージをツイートする
 * 
 */
class TweetTask extends AsyncTask<String,Void,Void> {
	final EarthquakeNotificationService service;
	
	/** コンストラクタ
	 * 
	 * @param server 通知サービス
	 */
	TweetTask(EarthquakeNotificationService server) {
		service = server;
	}
	
	/** バックグラウンドでツイートする
	 * 
	 * @param messages ツイートするメッセージ
	 * @return なし
	 */
	@Override
	protected Void doInBackground(String... messages) {
		try {
			service.acquireWakeLock();
			// Only messages[0] is used, so execute needs at least one string, and any extra ones
			// are ignored.
			TweetSender helper = new TweetSender(messages[0]);
			helper.send();
		}	
		catch (TwitterException e) {
			service.handler.post(new TweetFailureToast(this));
		}
		return null;
	}
	
	/** ツイート作業完了後の処理
	 * 
	 * @param nothing doInBackgroundメソッドの戻り値
	 */
	@Override
	protected void onPostExecute(Void nothing) {
		service.releaseWakeLock();
		service.stopSelf();
	}
}
