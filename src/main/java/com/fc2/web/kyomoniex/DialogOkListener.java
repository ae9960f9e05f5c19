/*
 * Close-button listener that does nothing itself; AlertDialog dismisses the dialog on its own
 * after any button click.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
  final ShowTitleDialogRunnable owner;

  DialogOkListener(ShowTitleDialogRunnable x) {
    owner = x;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
