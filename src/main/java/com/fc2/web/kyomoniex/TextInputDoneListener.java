/*
 * Keyboard Done handler for TextInputDialog's field. It passes the typed text to the dialog's
 * resultHandler.
 */
package com.fc2.web.kyomoniex;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class TextInputDoneListener implements TextView.OnEditorActionListener {
  final TextInputDialog owner;

  TextInputDoneListener(TextInputDialog owner) {
    this.owner = owner;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // Only Done submits and is consumed; other actions return false for default handling. The
    // dialog is not dismissed here.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      if (owner.resultHandler != null) {
        // Reads from v, the view that raised the action, rather than from owner.inputField.
        owner.resultHandler.handleInput(v.getText().toString());
      }
      handled = true;
    }
    return handled;
  }	

}
