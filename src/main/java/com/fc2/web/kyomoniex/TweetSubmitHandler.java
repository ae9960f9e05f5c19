/*
 * Hands the confirmed tweet text to a background task that sends it.
 */
package com.fc2.web.kyomoniex;

class TweetSubmitHandler extends InputResultHandler {
  TweetSubmitHandler(OptionMenu menu) {
    super(menu);
  }

  @Override
  public void handleInput(String input) {
    new TweetSubmitTask(this).execute(input);
  }
}
