/*
 * Completes Twitter authorization with the PIN in the first argument on a background thread, then
 * shows a success or failure summary on the menu.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import twitter4j.TwitterException;

class PinSubmitTask extends AsyncTask<String, Void, Void> {
  final PinSubmitHandler owner;
  
  PinSubmitTask(PinSubmitHandler owner) {
    this.owner = owner;
  }

  @Override
  protected Void doInBackground(String... args) {
  	try {
      // Only args[0] is read; the summary reports success only when this call does not throw.
      TweetSender.completeAuthorization(args[0]);
  	  owner.menu.showSummaryText(owner.menu.getString(R.string.pin_input), owner.menu.getString(R.string.authentication_complete));
  	}
  	catch (TwitterException e) {
      owner.menu.showSummaryText(owner.menu.getString(R.string.pin_input), owner.menu.getString(R.string.authentication_fail));
  	}
  	return null;
  }
}
