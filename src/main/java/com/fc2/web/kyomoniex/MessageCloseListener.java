/*
 * Dialog button listener that does nothing. It is tied to a MessageDialogRunnable2 owner, but this
 * class never reads the stored reference.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class MessageCloseListener implements DialogInterface.OnClickListener {
  final MessageDialogRunnable2 owner;
  
  MessageCloseListener(MessageDialogRunnable2 owner) {
  	this.owner = owner;
  }
  
	/**
	 * Empty: the neutral button closes the dialog by default.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
