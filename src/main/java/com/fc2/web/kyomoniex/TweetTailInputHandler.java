/*
 * Stores the text given to handleInput as the tweet tail value in AppConfig.
 */
package com.fc2.web.kyomoniex;

class TweetTailInputHandler extends InputResultHandler {
  TweetTailInputHandler(OptionMenu menu) {
    super(menu);
  }

  /**
   * Passes the entered text unchanged to tweetTail.setTextValue.
   */
  @Override
  public void handleInput(String input) {
    AppConfig.tweetTail.setTextValue(input);
  }
}
