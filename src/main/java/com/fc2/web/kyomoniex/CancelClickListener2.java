package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
  final SeekBarDialogHandler owner;
  
  CancelClickListener2(SeekBarDialogHandler owner) {
    this.owner = owner;
  }
  
  /**
   * Empty: cancel writes nothing, so the preference keeps its value.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
