/*
 * Negative-button listener for TextInputDialog. It never calls owner.resultHandler, so handleInput
 * is skipped.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class TextInputCancelListener implements DialogInterface.OnClickListener {
  final TextInputDialog owner;

  TextInputCancelListener(TextInputDialog owner) {
    this.owner = owner;
  }

  /**
   * Empty: cancel discards the text and the dialog dismisses itself.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
