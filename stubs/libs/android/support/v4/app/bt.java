// Stand-in for the support library's NotificationCompat.WearableExtender under its shrunk name, on the framework's extender.
package android.support.v4.app;

import android.app.Notification;

public class bt {
	final Notification.WearableExtender extender = new Notification.WearableExtender();

	/** Adds a page shown on a watch. */
	public bt a(Notification page) {
		extender.addPage(page);
		return this;
	}
}
