/*
 * Dialog button handler whose click takes no action, so pressing the button changes no state in
 * the monitor.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class DialogCloseListener implements DialogInterface.OnClickListener {
	DialogCloseListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

	}
	
	final KyoshinMonitorEx monitor;

}
