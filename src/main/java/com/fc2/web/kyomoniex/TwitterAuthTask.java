/*
 * Starts Twitter authorization for the menu on a background thread, showing a cannot-access
 * summary if it throws.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import twitter4j.TwitterException;

class TwitterAuthTask extends AsyncTask<Void, Void, Void>{
  final TwitterAuthClickHandler owner;
  
  TwitterAuthTask(TwitterAuthClickHandler owner) {
    this.owner = owner;
  }

  @Override
  protected Void doInBackground(Void... args) {
  	try {
  		// Nothing is shown on success here; only a failure produces a summary.
  		TweetSender.authorize(owner.menu);
  	}
  	catch (TwitterException e) {
  		owner.menu.showSummaryText(owner.menu.getString(R.string.application_authentication), owner.menu.getString(R.string.msg_cannot_access_twitter));
  	}
  	return null;
  }
}
