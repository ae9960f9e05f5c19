/*
 * Dialog button listener with an empty body, so pressing it only lets the dialog close.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final OptionMenu menu;

	DismissListener(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
