// Stand-in for the support library's NotificationCompat.BigTextStyle under its shrunk name, on the framework's style.
package android.support.v4.app;

import android.app.Notification;

public class be {
	final Notification.BigTextStyle style = new Notification.BigTextStyle();

	/** Title of the expanded view. */
	public be a(CharSequence title) {
		style.setBigContentTitle(title);
		return this;
	}

	/** Text of the expanded view. */
	public be b(CharSequence text) {
		style.bigText(text);
		return this;
	}
}
