/*
 * Tweets the service's message once through TweetSender, reading it at run time. A
 * TwitterException is logged with its stack trace and is neither retried nor rethrown.
 */
package com.fc2.web.kyomoniex;

import android.util.Log;

import twitter4j.TwitterException;

class RetryTweetRunnable implements Runnable {
	final KmexService service;
	
	/* コンストラクタ */ RetryTweetRunnable(KmexService serviceThread) {
		service = serviceThread;
	}

	@Override
	public void run() {
		try {
			TweetSender helper = new TweetSender(service.message);
			helper.send();
		}
		catch (TwitterException ex) {
			Log.d("kyomoniex", "ツイート不可 " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
