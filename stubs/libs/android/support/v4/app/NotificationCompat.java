// Stand-in for the support library's NotificationCompat (its Builder, BigTextStyle and WearableExtender), building a framework Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public static class Builder {
		/** The one channel the app's notifications go to; the app plays its own sounds. */
		private static final String CHANNEL_ID = "notifications";

		private final Notification.Builder builder;

		public Builder(Context context) {
			// Each new Builder creates or updates the app's one low-importance channel and posts
			// to it, unlike the support library's Builder(Context), which creates no channel and
			// leaves the channel id unset.
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Intent run when the notification is tapped. */
		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Text shown in the status bar when the notification arrives. */
		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** Ongoing (not swiped away). */
		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		/** Removed when tapped. */
		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** LED colour and its on/off times in ms. */
		public Builder setLights(int argb, int onMs, int offMs) {
			builder.setLights(argb, onMs, offMs);
			return this;
		}

		/** Time shown. */
		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Builder setStyle(BigTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder extend(WearableExtender extender) {
			builder.extend(extender.extender);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigTextStyle {
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		/** Title of the expanded view. */
		public BigTextStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		/** Text of the expanded view. */
		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}

	public static class WearableExtender {
		final Notification.WearableExtender extender = new Notification.WearableExtender();

		/** Adds a page shown on a watch. */
		public WearableExtender addPage(Notification page) {
			extender.addPage(page);
			return this;
		}
	}
}
