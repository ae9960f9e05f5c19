/*
 * Receives earthquake-event intents keyed by a byte "eqInfoType" extra and, for each one, decides
 * whether to forward the intent to AlarmSoundService, posts or clears a status-bar notification,
 * shows toasts, stores or deletes the latest alert, updates the monitor service's map layers, and
 * may start a launch timer or queue a tweet. Per-earthquake duplicate-suppression state is kept in
 * fields: the last alarm time and three highest intensity levels seen. That state is loaded from
 * SharedPreferences in onCreate and written back in onDestroy, so it carries over between service
 * instances. onStartCommand handles exactly one intent and then calls stopSelf.
 */
package com.fc2.web.kyomoniex;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.fc2.web.kyomoniex.lib.LocationProvider;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

import java.util.Locale;

public class EarthquakeNotificationService extends Service {
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock = null;
	Handler handler;
	final com.google.android.a.a.m eventListener = new LicenseCallback2(this);

	/**
	 * Holds the origin time of the current earthquake; the three levels below start at -2 so any
	 * real level compares greater, and updateAlarmState sets them back to -2 whenever a new
	 * earthquake begins.
	 */
	private long lastAlarmTime = 0;
	private int lastMaxPgaStrength = -2;
	private int lastEewMaxStrength = -2;
	private int lastEewMaxIntensity = -2;

	/**
	 * Creates the partial wake lock lazily and acquires it only when not already held, so repeated
	 * calls do not stack extra acquisitions.
	 */
	final void acquireWakeLock() {
		if (wakeLock == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getSimpleName());
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Treats the alert as the start of an earthquake when it already arrives flagged final or its
	 * originTime differs from the stored one, resetting all three maxima; otherwise it clears
	 * isFinal. Example: with lastAlarmTime 0, an alert at time T sets lastAlarmTime to T, resets
	 * the maxima and leaves isFinal true; a later non-final alert with the same T keeps the maxima
	 * and gets isFinal false.
	 */
	private void updateAlarmState(final QuakeAlert info) {
		if (info.isFinal || lastAlarmTime != info.originTime) {
			info.isFinal = true;
			lastAlarmTime = info.originTime;
			lastMaxPgaStrength = -2;
			lastEewMaxStrength = -2;
			lastEewMaxIntensity = -2;
		} else {
			info.isFinal = false;
		}
	}

	private void sendNotification(final EarthquakeNotifier n) {
		NotificationManagerCompat.from(this).notify(n.getNotificationId(),
			n.build());
	}

	private void autoTweet(final String message) {
		if (AppConfig.automaticTweets.isEnabled() && !AppState.debugMode) {
			new TweetTask(this).execute(message);
		}
	}

	final void showNotification(final String summary, final String detail) {
		final EarthquakeNotifier n = new EarthquakeNotifier(this);
		n.setSummary(summary);
		n.setText(detail);
		NotificationManagerCompat.from(this).notify(n.getNotificationId(),
			n.build());
	}

	/**
	 * Returns true and records the level only when it is strictly above the stored EEW maximum.
	 * Example: stored -2, level 3 gives true and stores 3; a second level 3 gives false.
	 */
	private boolean isNewerEew(final EewInfo info) {
		final boolean newer = lastEewMaxStrength < info.getIntensityLevel();
		if (newer) {
			lastEewMaxStrength = info.getIntensityLevel();
		}
		return newer;
	}

	/**
	 * A report counts as newer only when its eventId equals lastAlarmTime and its intensity
	 * exceeds the stored maximum; for any other eventId it returns false and leaves the state
	 * unchanged.
	 */
	private boolean isNewerJmaInt(final QuakeReport info) {
		final boolean newer = lastAlarmTime == info.eventId &&
			lastEewMaxIntensity < info.intensity;
		if (newer) {
			lastEewMaxIntensity = info.intensity;
		}
		return newer;
	}

	/**
	 * Releases in a loop until isHeld is false, so every outstanding acquisition is undone, then
	 * drops the reference so the next acquireWakeLock builds a fresh lock.
	 */
	final void releaseWakeLock() {
		if (wakeLock != null) {
			while (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	/**
	 * A toast appears only with the screen on, and then only if the serviceRunning flag is set or
	 * the display-off notification setting is enabled.
	 */
	private void showToast(final String s) {
		if (isScreenOn() &&
			(AppState.serviceRunning.get() || AppConfig.notificationWhenDisplayOff
				.isEnabled())) {
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same rule as isNewerEew but with its own maximum, so PGA alerts and EEWs for one earthquake
	 * are tracked separately.
	 */
	private boolean isNewerPga(final QuakeAlert info) {
		final boolean newer = lastMaxPgaStrength < info.getIntensityLevel();
		if (newer) {
			lastMaxPgaStrength = info.getIntensityLevel();
		}
		return newer;
	}

	/**
	 * Reads the same preference file and keys that saveState writes; missing keys fall back to the
	 * field defaults 0 and -2.
	 */
	private void loadState() {
		final SharedPreferences prefs = getSharedPreferences(
			"com.fc2.web.kyomoniex.KyoshinMonitorEx.4",
			Context.MODE_PRIVATE);
		lastAlarmTime = prefs.getLong(
			"EarthquakeNotificationService.lastAlarmTime", 0L);
		lastMaxPgaStrength = prefs.getInt(
			"EarthquakeNotificationService.lastMaxPGAstrength", -2);
		lastEewMaxStrength = prefs.getInt(
			"EarthquakeNotificationService.lastEEWMaxStrength", -2);
		lastEewMaxIntensity = prefs.getInt(
			"EarthquakeNotificationService.lastEEWMaxIntensity", -2);
	}

	/**
	 * Uses the notifier's true-flag constructor with a summary (case 9 passes null) and clears the
	 * notifier's record of the previous notification before posting.
	 */
	private void showRunningNotification(final String delegate) {
		final EarthquakeNotifier n = new EarthquakeNotifier(this, true);
		n.setSilent(AppConfig.alwaysIconOnBar.isEnabled());
		n.setSummary(delegate);
		n.clearLastNotification();
		NotificationManagerCompat.from(this).notify(n.getNotificationId(),
			n.build());
	}

	private void saveState() {
		final SharedPreferences prefs = getSharedPreferences(
			"com.fc2.web.kyomoniex.KyoshinMonitorEx.4",
			Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("EarthquakeNotificationService.lastAlarmTime",
			lastAlarmTime);
		edit.putInt("EarthquakeNotificationService.lastMaxPGAstrength",
			lastMaxPgaStrength);
		edit.putInt("EarthquakeNotificationService.lastEEWMaxStrength",
			lastEewMaxStrength);
		edit.putInt("EarthquakeNotificationService.lastEEWMaxIntensity",
			lastEewMaxIntensity);
		// commit writes synchronously, so the values are stored before onDestroy moves on to
		// AppConfig.saveItems.
		edit.commit();
	}

	final boolean isScreenOn() {
		// The PowerManager is fetched here too, because acquireWakeLock may never have run.
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		}
		return powerManager.isScreenOn();
	}

	private void showStatusNotification() {
		final EarthquakeNotifier n = new EarthquakeNotifier(this, false);
		n.setSilent(AppConfig.alwaysIconOnBar.isEnabled());
		n.clearLastNotification();
		NotificationManagerCompat.from(this).notify(n.getNotificationId(),
			n.build());
	}

	private void clearNotification() {
		final EarthquakeNotifier n = new EarthquakeNotifier(this);
		n.clearLastNotification();
		// Cancelling by the notifier's id removes whatever notification was last posted under that
		// id.
		NotificationManagerCompat.from(this).cancel(n.getNotificationId());
	}

	/** Starts the timer with a random duration between 100 and 1100 ms. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startCountdown() {
		final long mills = 100 + (long) (1000 * Math.random());
		// Math.random returns a value in [0, 1), so mills runs from 100 up to 1099; the same value
		// is given as both timer arguments.
		new LaunchActivityTimer(this, mills, mills).start();
	}

	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		final Configuration configuration = getResources().getConfiguration();
		// Japanese is forced only when the always_japanese preference equals 1 and the current
		// locale is neither of the two Japanese Locale constants, which are compared by identity.
		if (configuration.locale != Locale.JAPAN &&
			configuration.locale != Locale.JAPANESE &&
			getSharedPreferences(
				"com.fc2.web.kyomoniex.KyoshinMonitorEx.4",
				Context.MODE_PRIVATE).getInt(getString(R.string.always_japanese), 0) == 1) {

			configuration.locale = Locale.JAPAN;
			// Both the resource configuration and the JVM default are switched, so later getString
			// calls and Locale.getDefault in this process return Japanese.
			getResources().updateConfiguration(configuration, null);
			Locale.setDefault(Locale.JAPAN);
		}

		// AppConfig.init must come before setSettings, which reads AppConfig.defaultSettings.
		handler = new Handler();
		AppConfig.init(this);
		loadState();
		EewHub.setSettings(AppConfig.defaultSettings);
		EewHub.setFormatter(LocalizedText.getOrCreate(this));
		MapData.initialize();

		// onDestroy tests the same two settings before stopping the location updates.
		if (AppConfig.automaticWaveDisplay.isEnabled() || AppConfig.hasNotificationArea()) {
			LocationProvider.getInstance().startUpdates(this);
		}

		wakeLock = null;
	}

	@Override
	public void onDestroy() {
		if (AppConfig.automaticWaveDisplay.isEnabled() || AppConfig.hasNotificationArea()) {
			LocationProvider.getInstance().stopUpdates();
		}
		// Dedup state and settings are persisted before super.onDestroy, because the next service
		// instance reloads them in onCreate.
		saveState();
		AppConfig.saveItems(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	  {
		super.onStartCommand(intent, flags, startId);

		// A null intent skips straight to stopSelf.
		if (intent != null) {
			try {
				// 通知をする案件があるかを判断
				final byte eqInfoType = intent.getByteExtra("eqInfoType", (byte) 0);

				// fillIn always copies every extra, so AlarmSoundService receives the same
				// eqInfoType and earthquakeInfo.
				final Intent it = new Intent(this, AlarmSoundService.class);
				it.fillIn(intent, 0);

				// One notifier is built per intent and configured from settings before any case
				// uses it.
				final EarthquakeNotifier n = new EarthquakeNotifier(this,
					!AppState.debugMode);
				n.setSilent(AppConfig.alwaysIconOnBar.isEnabled());
				n.setShowLatest(AppConfig.maxIntOnBar.isEnabled());

				switch (eqInfoType) {
				case 1: {
					// ===EQInfoType=1, PGA alert
					final QuakeAlert info = (QuakeAlert) intent
						.getSerializableExtra("earthquakeInfo");
					// An alert that is null or not targeted is ignored completely: no sound,
					// notification or toast.
					if (info != null && info.isTargeted()) {
						// Must run before isNewerPga, so that for a new earthquake the comparison
						// starts from the reset maximum of -2.
						updateAlarmState(info);

						// isNewerPga is evaluated first, so the maximum is updated even when
						// soundWhenIntensityIncrease is off and every alert forwards the sound
						// intent.
						if (isNewerPga(info) || !AppConfig.soundWhenIntensityIncrease.isEnabled()) {
							startService(it);
						}
						sendNotification(n.updateFromAlert(info));
						if (AppConfig.notificationMessage.isEnabled()) {
							showToast(info.getDetail());
						}
						// Case 11 deletes this stored alert again when a cancellation arrives.
						LatestAlertStore.getInstance().save(this, info);
						if (AppState.monitorService != null) {
							AppState.monitorService.setIntensityLayer(info);
						}
						if (AppConfig.autoInvoke.isEnabled()) {
							startCountdown();
						}

						if (AppConfig.tweetsOnDetect.isEnabled()) {
							autoTweet(info.getTitle());
						}
					}
					break; // case 1
				}
				case 2: {
					// ===EQInfoType=2, 震度最大値更新
					final QuakeReport info = (QuakeReport) intent.getSerializableExtra("earthquakeInfo");
					if (info != null && info.isNearby()) {

						// Like case 1, except that no updateAlarmState call comes first, so this
						// relies on lastAlarmTime set by an earlier alert.
						if (isNewerJmaInt(info) || !AppConfig.soundWhenIntensityIncrease.isEnabled()) {
							startService(it);
						}

						sendNotification(n.updateFromQuake(info));

						// Only revised reports produce a toast and either an overlay or a tweet;
						// the tweet goes out only when the monitor service is absent or not ready.
						if (info.revised) {
							if (AppConfig.notificationMessage.isEnabled()) {
								showToast(info.getHeadline());
							}

							if (AppState.monitorService != null &&
								AppState.monitorService.isReady()) {
								AppState.monitorService.drawOverlay(info);
							}
							else {
								if (AppConfig.tweetsIntensityInfo.isEnabled()) {
									autoTweet(info.getFullText());
								}
							}
						}
					}
					break; // case 2
				}
				case 3: {
					// ===EQInfoType=3, play the alarm sound
					if (AppConfig.alarmSound.isEnabled() ||
						AppConfig.voiceNotification.isEnabled() ||
						AppConfig.vibrator.isEnabled()) {
						startService(it);
					}
					else {
						Toast.makeText(this,
							R.string.no_sound, Toast.LENGTH_LONG).show();
					}
					break; // case 3
				}
				// Cases 5 and 8 both cancel, 7 and 10 both post the status notification, and 6 and
				// 9 differ only in summary text.
				case 5:
					clearNotification();
					break;
				case 6:
					showRunningNotification(getString(R.string.running_background));
					break;
				case 7:
					showStatusNotification();
					break;
				case 8:
					clearNotification();
					break;
				case 9:
					showRunningNotification(null);
					break;
				case 10:
					showStatusNotification();
					break;
				case 11: {
					// ===EQInfoType=11, PGA alert cancel
					final CancelQuakeAlert info = (CancelQuakeAlert)
						intent.getSerializableExtra("earthquakeInfo");
					if (info != null && info.isTargeted()) {
						// A cancellation forwards the sound intent without any intensity check.
						startService(it);
						sendNotification(n.updateFromCancel(info));
						if (AppConfig.notificationMessage.isEnabled()) {
							showToast(info.getSummary());
						}
						LatestAlertStore.getInstance().delete(this);
						if (AppState.monitorService != null) {
							AppState.monitorService.setMarkerLayer(info);
						}

						if (AppConfig.tweetsOnDetect.isEnabled()) {
							autoTweet(info.getTitle());
						}
					}
					break; // case 11
				}
				case 12: {
					// ===EQInfoType=12, 緊急地震速報
					final EewInfo info = (EewInfo) intent
						.getSerializableExtra("earthquakeInfo");
					if (info != null && info.isTargeted()) {
						updateAlarmState(info);

						if (isNewerEew(info) || !AppConfig.soundWhenIntensityIncrease.isEnabled()) {
							startService(it);
						}
						sendNotification(n.updateFromEew(info));
						if (AppConfig.notificationMessage.isEnabled()) {
							showToast(info.getDetail());
						}
						LatestAlertStore.getInstance().save(this, info);
						if (AppState.monitorService != null) {
							AppState.monitorService.setOverlayLayer(info);
						}

						if (AppConfig.autoInvoke.isEnabled()) {
							startCountdown();
						}

						if (AppConfig.tweetsEewInfo.isEnabled()) {
							autoTweet(info.getTitle());
						}
					}
					break; // case 12
				}
				case 13: {
					// ===EQInfoType=13, borehole acceleration info
					final HoleDetector borehole = (HoleDetector) intent
						.getSerializableExtra("earthquakeInfo");
					if (borehole != null && borehole.isValid()) {
						// Sound, notification and toast depend on bholeAccAlarmOn, while the tweet
						// below is checked separately from that setting.
						if (AppConfig.bholeAccAlarmOn.isEnabled()) {
							startService(it);
							sendNotification(n.updateFromBorehole(borehole));
							if (AppConfig.notificationMessage.isEnabled()) {
								showToast(borehole.getLabel());
							}
						}

						if (AppConfig.tweetsBholeInfo.isEnabled()) {
							autoTweet(borehole.describe());
						}
					}
					break; // case 13
				}
				}

			} catch (final Throwable e) {
				// stopSelf runs before the rethrow, so a failing intent does not leave the service
				// started.
				stopSelf();
				throw e;
			}
		} // if (intent != null)
		stopSelf();
		// START_NOT_STICKY means the system will not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

}
