/*
 * Positive-button handler for the registration dialog that copies the task's registration text
 * through the option menu.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class CopyResultListener implements DialogInterface.OnClickListener {

	final RegistrationTask task;

	CopyResultListener(RegistrationTask task) {
		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, int i) {
		// registrationText is set only when the load returned a result.
		task.owner.menu.copyToClipboard(task.registrationText);
	}

}
