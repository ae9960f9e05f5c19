/*
 * Sets the feed's consumer keys and saved access tokens, loads the follow list and starts the
 * stream, all on a background thread, then refreshes the playback listener if there is one.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import com.fc2.web.kyomoniex.quake.EewFeed;
import com.fc2.web.kyomoniex.quake.PlaybackMode;

class TwitterInitTask extends AsyncTask<Void, Void, Void> {
  final ReceiveEewClickHandler owner;
  
  TwitterInitTask(ReceiveEewClickHandler owner) {
    this.owner = owner;
  }

  @Override
  protected Void doInBackground(Void... unused) {
    // Credentials are set before initFollowList and startStream, which run after them in this
    // order.
    EewFeed.setConsumerKeys(TweetSender.getConsumerKey(), TweetSender.getConsumerSecret());
    EewFeed.setAccessTokens(TweetSender.getSavedToken(), TweetSender.getSavedTokenSecret());
    EewFeed.initFollowList();
    EewFeed.startStream();
    // The listener may be unset, so it is refreshed only when present.
    if (PlaybackMode.listener != null) PlaybackMode.listener.refresh();
    return null;
  }
}
