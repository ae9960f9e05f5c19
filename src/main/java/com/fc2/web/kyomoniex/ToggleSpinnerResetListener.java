/*
 * Resets the pending toggle button to off, or the pending spinner to its first item, and sets the
 * pending setting to 0.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.ToggleButton;

class ToggleSpinnerResetListener implements DialogInterface.OnClickListener {
  final OptionMenu menu;
  ToggleSpinnerResetListener(OptionMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    Class cls = menu.pendingView.getClass();
    // Exact class checks; for any other view type both the view and the setting are left
    // unchanged.
    if (cls.equals(ToggleButton.class)) {
      menu.pendingSetting.setValue(0);
      ((ToggleButton) menu.pendingView).setChecked(false);
    }
    else if (cls.equals(Spinner.class)) {
      menu.pendingSetting.setValue(0);
      ((Spinner) menu.pendingView).setSelection(0);
    }
  }
}
