/*
 * Positive-button listener that sends the dialog field's current text to
 * StatisticsTextInputDialog's callback. AlertDialog then closes the dialog after the click.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class StatisticsInputOkListener implements DialogInterface.OnClickListener{
	final StatisticsTextInputDialog owner;

	StatisticsInputOkListener(StatisticsTextInputDialog inputDialog) {
		owner = inputDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no callback set, OK only closes the dialog.
		if(owner.callback!=null)owner.callback.submit(
				owner.input.getText().toString());
	}
}
