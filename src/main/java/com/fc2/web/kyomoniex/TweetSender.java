/*
 * Wraps twitter4j for a two-step PIN login and for sending tweets. authorize opens the request
 * token's login page, and completeAuthorization trades the PIN for an access token and saves it in
 * AppConfig. The client and tokens are static, so all instances share them. Each constructor
 * builds one status, adding the configured header and footer and cutting to a limit. send then
 * loads the access token and posts the status.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

class TweetSender {
  /**
   * The request token lives from authorize until completeAuthorization uses it.
   */
  static RequestToken requestToken = null;
  static AccessToken accessToken = null;
  static Twitter twitter = null;
  StatusUpdate status = null;
  static String getConsumerKey() {
    return "YOUR_TWITTER_CONSUMER_KEY";
  }
  static String getConsumerSecret() {
    return "YOUR_TWITTER_CONSUMER_SECRET";
  }
  static String getSavedToken() {
    return AppConfig.oauthAccessToken.getString();
  }
  static String getSavedTokenSecret() {
    return AppConfig.oauthAccessTokenSecret.getString();
  }
  /**
   * Both saved strings must be non-null and non-empty.
   */
  static boolean isAuthorized() {
    String token = getSavedToken(), tokenSecret = getSavedTokenSecret();
    return token != null && !token.equals("") && tokenSecret != null && !tokenSecret.equals("");
  }
  static void authorize(Context context) throws TwitterException {
    ensureTwitter();
    ensureRequestToken();
    // ensureRequestToken logs an IllegalStateException and carries on, which leaves the token
    // null, so the null is reported here as a TwitterException.
    if (requestToken == null) {
      throw new TwitterException("requestToken null");
    }
    String authorizationURL = requestToken.getAuthenticationURL();
    if (authorizationURL == null) {
      throw new TwitterException("request url null");
    }
    // No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationURL)));
  }
  /**
   * Reuses the held request token; a new one is fetched only when none is held. Once traded for
   * the access token it is dropped, since the server takes it only once. The access token pair is
   * saved in AppConfig for later runs.
   */
  static void completeAuthorization(String pin) throws TwitterException {
    ensureTwitter();
    ensureRequestToken();
    // アクセストークンを取得
    accessToken = twitter.getOAuthAccessToken(requestToken, pin);
    requestToken = null;
    AppConfig.oauthAccessToken.setString(accessToken.getToken());
    AppConfig.oauthAccessTokenSecret.setString(accessToken.getTokenSecret());
  }
  private static void ensureTwitter() {
    if (twitter == null) {
      // getSingleton gives one client for the whole process. Setting the consumer a second time
      // throws IllegalStateException, which is logged and ignored.
      twitter = TwitterFactory.getSingleton();
      try {
        twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
      } catch (IllegalStateException e) {
        Log.d("kyomoniex", e.getMessage());
        e.printStackTrace();
      }
    } 
  }
  private static void ensureRequestToken() throws TwitterException {
    if (requestToken == null) {
      try {
        // twitter4j gives no request token while the client holds an access token; send sets it
        // again.
        twitter.setOAuthAccessToken(null);
        requestToken = twitter.getOAuthRequestToken();
      } catch (IllegalStateException e) {
        Log.d("kyomoniex", e.getMessage());
        e.printStackTrace();
      }
    }
  }
  private void ensureAccessToken() throws TwitterException {
    ensureTwitter();
    // A cached access token is reused. Otherwise one is built from the saved strings, and without
    // them the send fails with "not authorized yet".
    if (accessToken == null) { // 既にあればスキップ
      String token = getSavedToken(), tokenSecret = getSavedTokenSecret();
      if (token != null && tokenSecret != null) {
        accessToken = new AccessToken(token, tokenSecret);
      } else {
        throw new TwitterException("not authorized yet");
      }
    }
    // Set on every send, since ensureRequestToken may have cleared it.
    twitter.setOAuthAccessToken(accessToken);
  }
  TweetSender(String message, int limit) {
    StringBuilder sb = new StringBuilder();
    String header = AppConfig.tweetHeader.getString(), 
        footer = AppConfig.tweetTail.getString();
    if (header != null && header.length() > 0) {
      sb.append(header);
      sb.append(" ");
    }
    sb.append(message);
    if (footer != null && footer.length() > 0) {
      sb.append(" ");
      sb.append(footer);
    }
    // Cuts at the last space at or before index limit - 1, or at limit - 1 when there is none.
    // Example: limit 10 and "abc defgh ijk" find the space at 9 and leave "abc defgh".
    int length = sb.length();
    if (length > limit) {
      // 制限内の最後の空白で切り詰める
      int limitI = limit - 1;
      int whitespace = sb.lastIndexOf(" ", limitI);
      sb.delete((whitespace < 0) ? limitI : whitespace, length);
    }
    status = new StatusUpdate(sb.toString());
  }
  TweetSender(String message) {
    // The limit here is 138 characters.
    this(message, 140 - 2);
  }
  /**
   * The message is used as is, with no header, footer or cut, whatever the flag.
   */
  TweetSender(String message, boolean unlimited) {
    status = new StatusUpdate(message);
  }
  TweetSender(String message, File toUpload) {
    // The text limit here is 115 characters, and the file is attached as media.
    this(message, 140 - 23 - 2);
    if (status != null) {
      status.setMedia(toUpload);
    }
  }
  void send() throws TwitterException {
    ensureAccessToken();
    twitter.updateStatus(status);
  }
}
