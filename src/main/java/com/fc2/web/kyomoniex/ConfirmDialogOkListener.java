/*
 * On click, stops the monitor service and then finishes the activity, so the service is told to
 * stop while the activity still exists.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ConfirmDialogOkListener
implements DialogInterface.OnClickListener {
	ConfirmDialogOkListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		monitor.stopMonitorService();
		monitor.finishSelf();
	}
	
	final KyoshinMonitorEx monitor;

}
