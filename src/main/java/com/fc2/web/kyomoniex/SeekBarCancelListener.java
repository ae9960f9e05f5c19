/*
 * Negative-button listener for the seek bar dialog. It holds the SeekBarDialogHandler that created
 * it.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class SeekBarCancelListener implements DialogInterface.OnClickListener {
  final SeekBarDialogHandler owner;
  
  SeekBarCancelListener(SeekBarDialogHandler owner) {
    this.owner = owner;
  }
  
  /**
   * Empty: cancel writes nothing, so the preference keeps its value.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
