/*
 * Reconfigures EewFeed from TweetSender's consumer key and secret and saved access token and
 * secret, then rebuilds the follow list and starts the stream, in that order.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.EewFeed;

class UpdateSettingsRunnable implements Runnable {
	final KmexService service;
	
	/* コンストラクタ */ UpdateSettingsRunnable(KmexService serviceThread) {
		service = serviceThread;
	}
	
	@Override
	public void run() {
		EewFeed.setConsumerKeys(TweetSender.getConsumerKey(), TweetSender.getConsumerSecret());
		EewFeed.setAccessTokens(TweetSender.getSavedToken(), TweetSender.getSavedTokenSecret());
		EewFeed.initFollowList();
		EewFeed.startStream();
	}
}
