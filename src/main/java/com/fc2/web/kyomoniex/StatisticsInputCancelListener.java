/*
 * Negative-button listener for StatisticsTextInputDialog. Cancelling never calls owner.callback,
 * so no text is submitted.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class StatisticsInputCancelListener implements DialogInterface.OnClickListener{
	final StatisticsTextInputDialog owner;

	StatisticsInputCancelListener(StatisticsTextInputDialog inputDialog) {
		owner = inputDialog;
	}

	/**
	 * Intentionally empty. The dialog button itself dismisses the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
