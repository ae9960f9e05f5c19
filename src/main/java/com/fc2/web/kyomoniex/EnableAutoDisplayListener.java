/*
 * Confirms the automatic display setup from a dialog. The listener holds the option menu but acts
 * only on the global AppConfig settings, so the dialog and button that fired make no difference.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class EnableAutoDisplayListener implements DialogInterface.OnClickListener {
  final OptionMenu menu;
  
  EnableAutoDisplayListener(OptionMenu menu) {
    this.menu = menu;
  }
  
  /**
   * Turns autoInvoke and displayWhenScreenlock on (1), whichever dialog button was pressed.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    AppConfig.autoInvoke.setValue(1);
    AppConfig.displayWhenScreenlock.setValue(1);
  }
}
