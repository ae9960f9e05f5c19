/*
 * Button handler whose click takes no action, so the point list, pressedRow and the selection stay
 * as they were.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class RemoveDialogCancelListener implements DialogInterface.OnClickListener {
	RemoveDialogCancelListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

	}
	
	final KyoshinMonitorEx monitor;

}
