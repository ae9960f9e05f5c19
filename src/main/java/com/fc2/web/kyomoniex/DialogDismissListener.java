/*
 * Close-button handler with an empty body; AlertDialog dismisses itself after a button click.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	final ShowErrorDialog owner;
	DialogDismissListener(ShowErrorDialog owner) {
		this.owner=owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
