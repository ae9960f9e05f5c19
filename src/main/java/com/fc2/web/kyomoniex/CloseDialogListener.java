/*
 * Negative-button handler for the registration dialog; the click adds nothing to the dialog's own
 * dismissal.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {

	final RegistrationTask task;

	CloseDialogListener(RegistrationTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Leave the dialog.
	}

}
