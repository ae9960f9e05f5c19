/*
 * Finishes the activity when the dialog built by MessageDialogRunnable is cancelled, for example
 * by the back key.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DialogCancelListener
implements DialogInterface.OnCancelListener {
	DialogCancelListener(final MessageDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		owner.monitor.finish();
	}
	
	final MessageDialogRunnable owner;

}
