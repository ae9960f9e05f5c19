/*
 * Builds the Android status-bar notification for quake events. One of the updateFrom… methods
 * fills the title, text, summary, timestamp, icon, LED and vibration fields from an early-warning,
 * alert, cancel, borehole or quake report, and the optional setters adjust them. build() then
 * turns those fields into a Notification, and getNotificationId gives the id to post it under.
 * updateFromQuake keeps the newest and the strongest quake report between runs by reading and
 * rewriting a private file, under a lock on the file-name constant, and decides which of the two
 * to headline. The androidWearDisplay setting switches between short texts with vibration and a
 * second page, and plain headline texts.
 */
package com.fc2.web.kyomoniex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.IntensityScale;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class EarthquakeNotifier {

	int iconRes;
	String title;
	String text;
	/**
	 * Color.BLACK stands for "no light": build() calls setLights only for any other colour.
	 */
	int ledColor = Color.BLACK;
	boolean silent = false;
	long timestamp = 0;
	/**
	 * 33 is the same value as the 0x21 that every update method sets, so every notification built
	 * here reports one id.
	 */
	int notificationId = 33;
	String summary;
	String bigText = null;
	long[] vibratePattern = null;
	/**
	 * When true and a strongest quake is known, updateFromQuake and updateFromCancel headline the
	 * strongest report and mention the latest one only in the text.
	 */
	private boolean showLatest = true;
	/**
	 * latestQuake and maxQuake are read from LAST_NOTIFICATION_DATA and written back to it in this
	 * order, latest first.
	 */
	private QuakeReport latestQuake;
	private QuakeReport maxQuake;
	Context context;

	public EarthquakeNotifier(Context context) {
		this.context = context;
		this.title = context.getString(R.string.app_name);
		this.text = context.getString(R.string.touch_to_start);
		this.iconRes = R.drawable.icon32;
		this.ledColor = Color.BLACK;
		this.timestamp = 0;
		this.notificationId = 33;

		this.vibratePattern = null;
		this.bigText = null;
	}

	/**
	 * The title names the running mode (background service or push notification) until an update
	 * method replaces it.
	 */
	public EarthquakeNotifier(Context context, boolean backgroundService) {
		this.context = context;
		if (backgroundService) {
			this.title = context.getString(R.string.background_mode);
		} else {
			this.title = context.getString(R.string.push_notification_mode);
		}
		this.text = context.getString(R.string.touch_to_start);
		this.iconRes = R.drawable.icon32;
		this.ledColor = Color.BLACK;
		this.timestamp = 0;
		this.notificationId = 33;

		this.vibratePattern = null;
		this.bigText = null;
	}

	/**
	 * Maps a scale index to an icon and LED colour: 5 and up gives red, 3–4 gives yellow, 1–2
	 * gives the green icon with a black LED (so no light), and anything lower gives the plain
	 * icon.
	 */
	private void applyIntensityIcon(int intIntensity) {
		if(intIntensity >= 5) {
			iconRes = R.drawable.icon32r;
			ledColor = Color.RED;
		} else if(intIntensity >= 3){
			iconRes = R.drawable.icon32y;
			ledColor = Color.YELLOW;
		} else if(intIntensity >= 1){
			iconRes = R.drawable.icon32g;
			ledColor = Color.BLACK;
		} else {
			iconRes = R.drawable.icon32;
			ledColor = Color.BLACK;
		}
	}

	/**
	 * Repeats the body of the pattern ringTime times and keeps pattern[0] once as the leading
	 * delay. For example, {0,500,200} with a count of 3 gives length 3*2+1=7, which is
	 * {0,500,200,500,200,500,200}. A count of 1 uses the given array itself, and 0 or less means
	 * no vibration.
	 */
	private void applyVibration(long[] pattern) {
		int vibrate_count = AppConfig.ringTime.getIntValue();

		if(vibrate_count > 1) {
			vibratePattern = new long[vibrate_count * (pattern.length - 1) + 1];
			vibratePattern[0] = pattern[0];
			// i advances by one body length, so each pass writes pattern[1..] into slots i to
			// i+len-2.
			for (int i=1; i < vibratePattern.length; i += (pattern.length - 1) ) {
				for (int j=1 ; j < pattern.length; j++) {
					vibratePattern[i + j - 1] = pattern[j];
				}
			}
		} else if (vibrate_count == 1) {
			vibratePattern = pattern;
		} else {
			vibratePattern = null;
		}
	}

	/**
	 * Applies the same thresholds as applyIntensityIcon, but to a QuakeReport intensity used
	 * directly, with no IntensityScale conversion.
	 */
	private void applyIntensityLevel(int intensity) {
		if(intensity >= 5) {
			iconRes = R.drawable.icon32r;
			ledColor = Color.RED;
		} else if(intensity >= 3){
			iconRes = R.drawable.icon32y;
			ledColor = Color.YELLOW;
		} else if(intensity >= 1){
			iconRes = R.drawable.icon32g;
			ledColor = Color.BLACK;
		} else {
			iconRes = R.drawable.icon32;
			ledColor = Color.BLACK;
		}
	}

	/**
	 * A failure on either readObject nulls only that field. A missing, corrupt or unreadable file
	 * nulls both, so the first run starts with no history.
	 */
	private void loadLastNotification() {
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new BufferedInputStream(context.openFileInput(EarthquakeNotifier.LAST_NOTIFICATION_DATA)));

			try {
				latestQuake = (QuakeReport) ois.readObject();
			} catch (ClassNotFoundException e) {
				latestQuake = null;
			} catch (IOException e) {
				latestQuake = null;
			}
			try {
				maxQuake = (QuakeReport) ois.readObject();
			} catch (ClassNotFoundException e) {
				maxQuake = null;
			} catch (IOException e) {
				maxQuake = null;
			}

			ois.close();
		} catch(StreamCorruptedException e) {
			latestQuake = null;
			maxQuake = null;
		} catch (FileNotFoundException e) {
			latestQuake = null;
			maxQuake = null;
		} catch (IOException e) {
			latestQuake = null;
			maxQuake = null;
		}
	}

	/**
	 * If writing fails, the file is deleted, so the next load finds no file instead of a partly
	 * written one.
	 */
	private void saveLastNotification() {
		try (ObjectOutputStream oos = new ObjectOutputStream(
					new BufferedOutputStream(context.openFileOutput(EarthquakeNotifier.LAST_NOTIFICATION_DATA, Context.MODE_PRIVATE)))) {
			oos.writeObject(latestQuake);
			oos.writeObject(maxQuake);
		} catch (IOException e) {
			context.deleteFile(EarthquakeNotifier.LAST_NOTIFICATION_DATA);
		}
	}

	/** EEWモードからの通知 */
	public EarthquakeNotifier updateFromEew(EewInfo report) {
		if (AppConfig.androidWearDisplay.getBooleanValue()) {
			this.title = report.getExpected();
			this.text = report.getIntensityText();
			applyVibration(report.getDelays());
		} else {
			this.title = report.getDetail();
			this.text = report.getBrief();
		}

		this.summary = report.getSummary();
		this.timestamp = report.originTime;

		// The report intensity is first converted to a scale index, and the colour thresholds
		// apply to that index.
		applyIntensityIcon(IntensityScale.toScaleIndex(report.intensity));

		this.notificationId = 0x21;

		return this;
	}

	/**
	 * This one string serves as both the private file name and the lock object. As a constant
	 * literal it is the same object for every instance, so loads, saves and clears from different
	 * instances never interleave.
	 */
	private static final String LAST_NOTIFICATION_DATA = "last_notification_data";
	/** 地震発生通知からの通知 */
	public EarthquakeNotifier updateFromQuake(QuakeReport quake) {
		// The lock is held across load, update and save, so two reports handled at the same time
		// cannot overwrite each other's result.
		synchronized(LAST_NOTIFICATION_DATA) {
			loadLastNotification();

			this.summary = null;
			this.notificationId = 0x21;

			// A report replaces the stored latest one if it has a higher eventId or a higher
			// intensity. Stored (id 100, intensity 3) is replaced by (90, 4), but (90, 2) is
			// ignored and the stored report is shown again.
			if (latestQuake == null
					|| quake.eventId > latestQuake.eventId
					|| quake.intensity > latestQuake.intensity) {
				latestQuake = quake;
			}

			if (AppConfig.androidWearDisplay.getBooleanValue()) {
				this.title = latestQuake.getTimeText();
				this.text = latestQuake.getShortText();
				this.timestamp = latestQuake.eventId;
				applyIntensityLevel(latestQuake.intensity);
				this.bigText = latestQuake.getLongText();
				// An empty long text counts as absent, so build() adds no second page.
				if (bigText != null && bigText.length() == 0) {
					bigText = null;
				}
				// The test uses >=, so a tie moves maxQuake to the latest report.
				if (maxQuake == null || latestQuake.intensity >= maxQuake.intensity) {
					maxQuake = latestQuake;
				}
			} else {
				// With no stored maximum, this and the next branch are skipped, and the else
				// branch makes the latest report the maximum.
				if (maxQuake != null && latestQuake.intensity >= maxQuake.intensity) {
					this.title = latestQuake.getHeadline();
					this.text = context.getString(R.string.app_name);
					this.timestamp = latestQuake.eventId;
					applyIntensityLevel(latestQuake.intensity);
					maxQuake = latestQuake;
				} else if(showLatest && maxQuake != null) {
					this.title = maxQuake.getHeadline();
					this.text = context.getString(R.string.latest_info) + EewClock.formatHm(latestQuake.eventId) + " " + latestQuake.getHeadline();
					this.timestamp = maxQuake.eventId;
					applyIntensityLevel(maxQuake.intensity);
				} else {
					this.title = latestQuake.getHeadline();
					this.timestamp = latestQuake.eventId;
					applyIntensityLevel(latestQuake.intensity);
					if(maxQuake != null) {
						this.text = context.getString(R.string.maximum_intensity) + ": " + EewClock.formatHm(maxQuake.eventId) + " " + maxQuake.getHeadline();
					} else {
						this.text = context.getString(R.string.app_name);
						maxQuake = latestQuake;
					}
				}
			}

			// The pair is saved on every path, so the next call starts from the updated latest and
			// maximum.
			saveLastNotification();
		}

		return this;
	}

	/** キャンセルされた場合の通知 */
	public EarthquakeNotifier updateFromCancel(CancelQuakeAlert report) {
		// Uses only the in-memory reports and never reads the file. If both are null, only the
		// text and the id change.
		this.text = context.getString(R.string.latest_notification_canceled);
		if (showLatest && maxQuake != null) {
			this.title = maxQuake.getHeadline();
			this.timestamp = maxQuake.eventId;
			applyIntensityLevel(maxQuake.intensity);
		} else if (latestQuake != null) {
			this.title = latestQuake.getHeadline();
			this.timestamp = latestQuake.eventId;
			applyIntensityLevel(latestQuake.intensity);
		}

		this.notificationId = 0x21;

		return this;
	}

	public EarthquakeNotifier updateFromAlert(QuakeAlert report) {
		if (AppConfig.androidWearDisplay.getBooleanValue()) {
			this.title = report.getExpected();
			this.text = report.getIntensityText();
			applyVibration(report.getDelays());
		} else {
			this.title = report.getDetail();
			// Unlike updateFromEew, the non-wear text here is the app name and not a brief from
			// the report.
			this.text = context.getString(R.string.app_name);
		}

		this.summary = report.getSummary();
		this.timestamp = report.originTime;

		applyIntensityIcon(IntensityScale.toScaleIndex(report.intensity));

		this.notificationId = 0x21;

		return this;
	}

	/** 通知バーの表示 */
	public EarthquakeNotifier updateFromBorehole(HoleDetector report) {
		this.title = report.getLabel();
		this.text = report.toShortString();
		// The ticker summary is the label and the short string joined by one space. The icon, and
		// in wear mode the vibration, use the values for scale index 0.
		this.summary = this.title + " " + this.text;

		if (AppConfig.androidWearDisplay.getBooleanValue()) {
			applyVibration(IntensityScale.delaysFor(0));
		}

		this.timestamp = report.getTimestamp();
		applyIntensityIcon(IntensityScale.toScaleIndex(0));

		this.notificationId = 0x21;

		return this;
	}

	/** 通知の文言をセットを変更 */
	public EarthquakeNotifier setText(String text) {
		this.text = text;
		return this;
	}

	public EarthquakeNotifier setSilent(boolean silent) {
		this.silent = silent;
		return this;
	}

	/** 前回の通知データを消去 */
	public void clearLastNotification() {
		// Takes the same lock as updateFromQuake, so a clear never lands between its load and its
		// save.
		synchronized(LAST_NOTIFICATION_DATA) {
			context.deleteFile(EarthquakeNotifier.LAST_NOTIFICATION_DATA);
			latestQuake = null;
			maxQuake = null;
		}
	}

	/**
	 * Reads only the fields set earlier, so call it after the update and setter methods. silent
	 * makes the notification ongoing and not auto-cancelled; otherwise a tap dismisses it.
	 */
	public Notification build() {
		// 以下の処理は通知をタップする際の処理をセッティングする
		Intent notificationIntent = new Intent(context, KyoshinMonitorEx.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent.
		// FLAG_IMMUTABLE keeps other apps from changing the intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// 通知を構築していく
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
				setSmallIcon(iconRes).
				setContentIntent(contentIntent).
				setAutoCancel(!silent).
				setOngoing(silent);

		if (title != null) {
			builder.setContentTitle(title);
		}
		if (text != null) {
			builder.setContentText(text);
		}
		if (summary != null) {
			builder.setTicker(summary);
		}
		if (ledColor != Color.BLACK) {
			// The LED blinks 800 ms on and 4200 ms off.
			builder.setLights(ledColor, 800, 4200);
		}

		// A timestamp of 0 leaves the builder's default time in place.
		if (timestamp > 0) {
			builder.setWhen(timestamp);
		}

		if (AppConfig.androidWearDisplay.getBooleanValue()) {
			if (vibratePattern != null) {
				builder.setVibrate(vibratePattern);
			}
			if (bigText != null) {
				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
						.setBigContentTitle("page 2")
						.bigText(bigText);

				Notification page2 = new NotificationCompat.Builder(context)
						.setStyle(bigStyle)
						.build();

				// The long text goes onto an extra wearable page; the phone notification shows
				// only the title and text.
				builder.extend(new NotificationCompat.WearableExtender().addPage(page2));
			}
		}

		return builder.build();
	}

	/** 通知バーのサマリーテキストを変更 */
	public EarthquakeNotifier setSummary(String summary_text) {
		this.summary = summary_text;
		return this;
	}

	/** 最新情報を表示するモードに変更 */
	public EarthquakeNotifier setShowLatest(boolean showLatest) {
		this.showLatest  = showLatest;
		return this;
	}

	/** 通知ID取得 */
	public int getNotificationId() {
		return this.notificationId;
	}
}
