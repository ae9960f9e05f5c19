// Stand-in for the support library's NotificationCompat.Builder under its shrunk name, building a framework Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class bf {
	/** The one channel the app's notifications go to; the app plays its own sounds. */
	private static final String CHANNEL_ID = "notifications";

	private final Notification.Builder builder;

	public bf(Context context) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
		builder = new Notification.Builder(context, CHANNEL_ID);
	}

	/** Small icon. */
	public bf a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** Intent run when the notification is tapped. */
	public bf a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	/** Title. */
	public bf a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Text. */
	public bf b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Text shown in the status bar when the notification arrives. */
	public bf c(CharSequence ticker) {
		builder.setTicker(ticker);
		return this;
	}

	/** Ongoing (not swiped away). */
	public bf a(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}

	/** Removed when tapped. */
	public bf b(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
		return this;
	}

	/** LED colour and its on/off times in ms. */
	public bf a(int argb, int onMs, int offMs) {
		builder.setLights(argb, onMs, offMs);
		return this;
	}

	/** Time shown. */
	public bf a(long when) {
		builder.setWhen(when);
		return this;
	}

	/** Vibration pattern. */
	public bf a(long[] pattern) {
		builder.setVibrate(pattern);
		return this;
	}

	public bf a(be style) {
		builder.setStyle(style.style);
		return this;
	}

	public bf a(bt extender) {
		builder.extend(extender.extender);
		return this;
	}

	/** Builds the notification. */
	public Notification b() {
		return builder.build();
	}

	/** Builds the notification (the same as b()). */
	public Notification c() {
		return builder.build();
	}
}
