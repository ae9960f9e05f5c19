/*
 * Button handler whose click takes no action, so the monitor service and activity are left as they
 * are, unlike ConfirmDialogOkListener.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ConfirmDialogCancelListener implements DialogInterface.OnClickListener {
	ConfirmDialogCancelListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

	}
	
	final KyoshinMonitorEx monitor;

}
