package com.fc2.web.kyomoniex;

class FirstValueHandler extends InputResultHandler {
  FirstValueHandler(OptionMenu menu) {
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
