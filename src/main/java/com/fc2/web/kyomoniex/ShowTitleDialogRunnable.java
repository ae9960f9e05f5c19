/*
 * Shows an alert built from the menu's alertTitle and alertMessage with one close button.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;

class ShowTitleDialogRunnable implements Runnable {
  final OptionMenu menu;
  
  ShowTitleDialogRunnable(OptionMenu menu) {
    this.menu = menu;
  }

  @Override
  public void run() {
    // Reads both fields when run, not when constructed, so they must be set before this runs.
    AlertDialog.Builder builder = new AlertDialog.Builder(menu);

    builder.setTitle(menu.alertTitle);
    builder.setMessage(menu.alertMessage);

    builder.setPositiveButton(R.string.close, new DialogOkListener(this));

    AlertDialog dialog = builder.create();
    dialog.show();
  }

}
