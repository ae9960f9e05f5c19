package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class InputOkListener implements DialogInterface.OnClickListener{
	final StatisticsTextInputDialog owner;

	InputOkListener(StatisticsTextInputDialog inputDialog) {
		owner = inputDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no callback set, OK only closes the dialog.
		if(owner.callback!=null)owner.callback.submit(
				owner.input.getText().toString());
	}
}
