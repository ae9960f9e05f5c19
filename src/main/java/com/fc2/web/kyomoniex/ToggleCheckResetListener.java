/*
 * Dialog listener that turns the pending toggle or checkbox back on and sets the pending setting
 * to 1.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ToggleButton;

class ToggleCheckResetListener implements DialogInterface.OnClickListener {
  final OptionMenu menu;
  ToggleCheckResetListener(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Class cls = menu.pendingView.getClass();
    // getClass equality matches only these exact classes and not their subclasses; other views are
    // left unchanged.
    if (cls.equals(ToggleButton.class)) {
      ((ToggleButton) menu.pendingView).setChecked(true); 
    }
    else if (cls.equals(CheckBox.class)) { 
      ((CheckBox) menu.pendingView).setChecked(true);
    }
    // Runs whatever the view type, so the setting becomes 1 even when no view matched.
    menu.pendingSetting.setValue(1);
  }
}
