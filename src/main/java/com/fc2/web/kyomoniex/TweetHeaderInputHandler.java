/*
 * Stores the text given to handleInput as the tweet header value in AppConfig.
 */
package com.fc2.web.kyomoniex;

class TweetHeaderInputHandler extends InputResultHandler {
  TweetHeaderInputHandler(OptionMenu menu) {
    super(menu);
  }

  /**
   * Passes the entered text unchanged to tweetHeader.setTextValue.
   */
  @Override
  public void handleInput(String input) {
    AppConfig.tweetHeader.setTextValue(input);
  }
}
