/*
 * Turns the pending toggle button off and sets the pending setting to 0.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;
import android.widget.ToggleButton;

class ToggleResetListener implements DialogInterface.OnClickListener {
  final OptionMenu menu;
  ToggleResetListener(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ((ToggleButton) menu.pendingView).setChecked(false);
    menu.pendingSetting.setValue(0);
  }
}
