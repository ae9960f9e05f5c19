/*
 * Shows the stored message as a long Toast, using the KmexService as context.
 */
package com.fc2.web.kyomoniex;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	final KmexService service;
	String message;
	
	ToastRunnable(KmexService parentService, String messageText) {
		service = parentService;
		message = messageText;
	}

	@Override
	public void run() {
		Toast.makeText(service, message, Toast.LENGTH_LONG).show();
	}
	
}
