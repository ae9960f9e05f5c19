/*
 * Shows the ScreenBuffer's pendingBitmap in its ImageView, reading both fields when run.
 */
package com.fc2.web.kyomoniex;

class SetImageRunnable implements Runnable {
	final ScreenBuffer buffer;

	SetImageRunnable(ScreenBuffer source) {
		buffer = source;
	}
	
	@Override
	public void run() {
		buffer.imageView.setImageBitmap(buffer.pendingBitmap);
	}
}
