/*
 * Positive-button listener that hands the current text of TextInputDialog's field to its
 * resultHandler. AlertDialog closes the dialog after the click.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class TextInputOkListener implements DialogInterface.OnClickListener {
  final TextInputDialog owner;

  TextInputOkListener(TextInputDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Reads the inputField from the latest onViewClick; with a null resultHandler the button only
    // closes the dialog.
    if (owner.resultHandler != null) {
      owner.resultHandler.handleInput(owner.inputField.getText().toString());
    }
  }		
}
