/*
 * Passes the entered PIN to a background task that completes authorization.
 */
package com.fc2.web.kyomoniex;

class PinSubmitHandler extends InputResultHandler {
  PinSubmitHandler(OptionMenu menu) {
    super(menu);
  }

  @Override
  public void handleInput(String input) {
    new PinSubmitTask(this).execute(input);
  }
}
