/*
 * Sends the first argument as a tweet on a background thread and shows a cannot-tweet summary when
 * sending throws.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import twitter4j.TwitterException;

class TweetSubmitTask extends AsyncTask<String, Void, Void>{
	final TweetSubmitHandler owner;
	
	TweetSubmitTask(TweetSubmitHandler owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(String... tweetBody) {
    try {
      // The false flag is passed to TweetSender unexplained; only tweetBody[0] is used.
      new TweetSender(tweetBody[0], false).send();
    }
    catch (TwitterException e) {
      owner.menu.showSummaryText(owner.menu.getString(R.string.tweet_confirmation), owner.menu.getString(R.string.cannot_tweet));
    }
    return null;
	}
}
