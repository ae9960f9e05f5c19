/*
 * Shows an alert dialog with the given title and message, and cancelling it finishes the activity
 * through DialogCancelListener. Because it builds and shows a dialog, it has to run on the UI
 * thread.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;

class MessageDialogRunnable
implements Runnable {
	MessageDialogRunnable(final KyoshinMonitorEx monitor,
			final String title, final String message) {
		this.monitor = monitor;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(monitor);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setOnCancelListener(new DialogCancelListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	final KyoshinMonitorEx monitor;
	String message;
	String title;

}
