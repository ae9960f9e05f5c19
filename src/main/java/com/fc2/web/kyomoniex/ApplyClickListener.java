/*
 * When the dialog's apply button is pressed, copies the progress held by the seek-bar handler into
 * that handler's preference.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ApplyClickListener implements DialogInterface.OnClickListener {
	final SeekBarDialogHandler owner;
	
	ApplyClickListener(SeekBarDialogHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
    // Reads progress as the change listener last left it, or as seeded from the preference if the
    // bar never moved.
    owner.preference.setValue(owner.progress);
	}
}
