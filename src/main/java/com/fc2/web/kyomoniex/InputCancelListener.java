package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class InputCancelListener implements DialogInterface.OnClickListener{
	final TextInputDialog2 owner;

	InputCancelListener(TextInputDialog2 textInputDialog2) {
		owner = textInputDialog2;
	}

	/**
	 * Intentionally empty. The dialog button itself dismisses the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
