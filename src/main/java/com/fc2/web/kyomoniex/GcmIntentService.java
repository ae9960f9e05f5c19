/*
 * Handles incoming GCM messages on the IntentService worker thread. It sorts them by message type,
 * and for data messages it parses the string extras picked by the "type" extra into a quake
 * object. That object is then sent as intents to EarthquakeNotificationService, which gets it only
 * when the message is recent or strong enough, and depending on type to EarthquakeHistoryService
 * and StatisticalAnalysisService. The "notification" type instead shows a notice, choosing its
 * language by locale and optionally gating it on the app version. Each non-null intent is finally
 * passed to GcmBroadcastReceiver.handleIntent.
 */
package com.fc2.web.kyomoniex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fc2.web.kyomoniex.lib.GcmBroadcastReceiver;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

public class GcmIntentService extends IntentService {
	final String tag = this.getClass().getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * AppConfig.init runs before any branch so the settings are loaded; every data branch is
	 * skipped in debug mode, so then only the log lines run.
	 */
	private void handleMessage(final Context context, final Intent intent)
	  {
		final String type = intent.getStringExtra("type");
		AppConfig.init(this);
		// With type "pga", an eew extra of "true" marks an EEW, and anything else, including a
		// missing eew, is handled as a PGA alert.
		if (type.equals("pga")) {
			final String eew = intent.getStringExtra("eew");
			if (eew != null && eew.equals("true")) {
				// EEW
				if (eew.equals("true")) {
					Log.d("kyomoniex", "GCMIntentService: onMessage(EEWInfo)");

					// EEW Info
					if (!AppState.debugMode) {
						final EewInfo eewInfo = EewInfo.fromFields(
							intent.getStringExtra("startTime"),
							intent.getStringExtra("getTime"),
							intent.getStringExtra("maxPGA"),
							intent.getStringExtra("newEarthquake"),
							intent.getStringExtra("regionList"),
							intent.getStringExtra("reportNumber"),
							intent.getStringExtra("northLatitude"),
							intent.getStringExtra("eastLongitude"),
							intent.getStringExtra("epicenter"),
							intent.getStringExtra("depth"),
							intent.getStringExtra("magnitude"),
							intent.getStringExtra("maxStrength"),
							intent.getStringExtra("maxIntensity"));

						// Only EEWs less than 3 * 60 * 1000 = 180000 ms older than their
						// reportTime are sent for notification as type 12; the history service
						// receives every EEW regardless of age.
						if (System.currentTimeMillis() - eewInfo.reportTime < 3 * 60 * 1000) {
							final Intent it = new Intent(this, EarthquakeNotificationService.class);
							it.putExtra("eqInfoType", (byte) 12);
							it.putExtra("earthquakeInfo", eewInfo);
							startService(it);
						}

						final Intent it = new Intent(this,	EarthquakeHistoryService.class);
						it.putExtra("eqInfoType", (byte) 12);
						it.putExtra("earthquakeInfo", eewInfo);
						startService(it);
					}

				}
				else {
					Log.d("kyomoniex", "GCMIntentService: onMessage(type:pga, eew:" + eew
						+ ")");
				}
			}
			else {
				Log.d("kyomoniex", "GCMIntentService: onMessage(PGAAlertInfo)");

				// PGA alert
				if (!AppState.debugMode) {
					final QuakeAlert quakeAlert = QuakeAlert.parseAlert(
						intent.getStringExtra("startTime"), intent.getStringExtra("getTime"),
						intent.getStringExtra("maxPGA"), intent.getStringExtra("newEarthquake"),
						intent.getStringExtra("regionList"), intent.getStringExtra("x"),
						intent.getStringExtra("y"), intent.getStringExtra("kansokutenList"),
						intent.getStringExtra("kansokutenYomiList"));

					// PGA alerts use the same 180000 ms limit as type 1 and are not sent to the
					// history service.
					if (System.currentTimeMillis() - quakeAlert.reportTime < 3 * 60 * 1000) {
						final Intent it = new Intent(this, EarthquakeNotificationService.class);
						it.putExtra("eqInfoType", (byte) 1);
						it.putExtra("earthquakeInfo", quakeAlert);
						startService(it);
					}
				}
			}

		} // If type.equals("pga")

		else if (type.equals("int")) {

			Log.d("kyomoniex", "GCMIntentService: onMessage(JmaIntReportInfo)");

			// Earthquake Report
			if (!AppState.debugMode) {
				final QuakeReport quake = QuakeReport.fromStrings(
					intent.getStringExtra("startTime"),
					intent.getStringExtra("getTime"),
					intent.getStringExtra("maxPGA"),
					intent.getStringExtra("maxJmaIntIndex"),
					intent.getStringExtra("increaseMaxJmaInt"),
					intent.getStringExtra("reportJmaIntIndexByRegion"),
					intent.getStringExtra("jmaIntIndexByRegion"),
					intent.getStringExtra("x"),
					intent.getStringExtra("y"),
					intent.getStringExtra("jmaIntByPoint"),
					intent.getStringExtra("jmaIntByPointYomi"));

				// Reports get a 5 * 60 * 1000 = 300000 ms window from updateTime, and any report
				// with intensity 4 or more is forwarded regardless of age. Example: a report 10
				// minutes old with intensity 4 is sent, one with intensity 3 is not.
				if (System.currentTimeMillis() - quake.updateTime < 5 * 60 * 1000 ||
					quake.intensity >= 4) { // 震度4以上は問答無用に通知
					final Intent it = new Intent(this, EarthquakeNotificationService.class);
					it.putExtra("eqInfoType", (byte) 2);
					it.putExtra("earthquakeInfo", quake);
					startService(it);
				}

				// History and statistics receive every report whether or not it was forwarded for
				// notification.
				Intent it = new Intent(this, EarthquakeHistoryService.class);
				it.putExtra("eqInfoType", (byte) 2);
				it.putExtra("earthquakeInfo", quake);
				startService(it);

				it = new Intent(this, StatisticalAnalysisService.class);
				it.putExtra("time", quake.getTime());
				it.putExtra("region", quake.findPointIndex());
				it.putExtra("scale", quake.getIntensity());
				startService(it);
			}

		} // If type.equals("int")

		else if (type.equals("cancel")) {

			Log.d("kyomoniex", "GCMIntentService: onMessage(PGAAlertCancel)");

			// Earthquake Alert Cancellation
			if (!AppState.debugMode) {
				final CancelQuakeAlert cancel = CancelQuakeAlert.fromStrings(
					intent.getStringExtra("startTime"), intent.getStringExtra("getTime"),
					intent.getStringExtra("maxPGA"), intent.getStringExtra("regionList"),
					intent.getStringExtra("x"), intent.getStringExtra("y"));

				// Cancellations use the 180000 ms limit as type 11 and are not recorded in
				// history.
				if (System.currentTimeMillis() - cancel.reportTime < 3 * 60 * 1000) {
					final Intent it = new Intent(this, EarthquakeNotificationService.class);
					it.putExtra("eqInfoType", (byte) 11);
					it.putExtra("earthquakeInfo", cancel);
					startService(it);
				}
			}
		} // If type.equals("cancel")

		else if (type.equals("bhole_acc")) {

			// Bホール加速度計
			Log.d("kyomoniex", "GCMIntentService: onMessage(BholeAccInfo)");
			if (!AppState.debugMode) {
				final HoleDetector bhole = HoleDetector.parse(
				  intent.getStringExtra("reportTime"),
					intent.getStringExtra("detectCountByRegion"),
					intent.getStringExtra("kansokutenList"),
					intent.getStringExtra("kansokutenYomiList"));

				// Borehole data has no age limit and goes to all three services, with scale -3 and
				// the first active index as region for the statistics.
				Intent it = new Intent(this, EarthquakeNotificationService.class);
				it.putExtra("eqInfoType", (byte) 13);
				it.putExtra("earthquakeInfo", bhole);
				startService(it);

				it = new Intent(this, EarthquakeHistoryService.class);
				it.putExtra("eqInfoType", (byte) 13);
				it.putExtra("earthquakeInfo", bhole);
				startService(it);

				it = new Intent(this, StatisticalAnalysisService.class);
				it.putExtra("time", bhole.getTime());
				it.putExtra("region", bhole.firstActiveIndex());
				it.putExtra("scale", -3);
				startService(it);
			}
		} // If type.equals("bhole_acc")


		else if (type.equals("nop")) {

			Log.d("kyomoniex", "GCMIntentService: onMessage(No Operation)");

		} // If type.equals("nop")

		/** GCMお知らせ */
		else if (type.equals("notification")) {

			Log.d("kyomoniex", "GCMIntentService: onMessage(Notification)");

			final String intent_title = intent.getStringExtra("title");
			final String intent_message = intent.getStringExtra("message");
			String intent_title_en = intent.getStringExtra("title_en");
			String intent_message_en = intent.getStringExtra("message_en");

			String title = null;
			String message = null;
			// English text is chosen only when title_en is present and the default locale is not
			// equal to Locale.JAPAN or Locale.JAPANESE; a missing message_en falls back to the
			// Japanese message.
			if (intent_title_en != null) {
				final Locale locale = Locale.getDefault();
				if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
					title = intent_title;
					message = intent_message;
				}
				else {
					title = intent_title_en;
					message = (intent_message_en != null) ? intent_message_en : intent_message;
				}
			}
			else {
				title = intent_title;
				message = intent_message;
			}

			// A notice is shown only when it has a title, and a null message becomes an empty
			// string.
			if (title != null) {
				if (message == null) {
					message = "";
				}
				final String code_str = intent.getStringExtra("version_code");
				// With a version_code, the notice is shown only if the installed versionCode is
				// lower. Example: code "42" with 40 installed is shown, with 42 installed it is
				// not; a code that does not parse is logged and nothing is shown.
				if (code_str != null) {
					int code = 0;
					try {
						code = Integer.valueOf(code_str);
						final PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
						if (p.versionCode < code) {
							PushRegistrationManager.showNotification(title, message, this);
						}
					}
					catch (final PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					catch (final NumberFormatException e) {
						e.printStackTrace();
					}

				}
				else {
					PushRegistrationManager.showNotification(title, message, this);
				}
			}
		} // If type.equals("notification")
		else {
			Log.d("kyomoniex", "onMessage(): invalid type=" + type);
		}
	}

	private void showMessageNotification(final String title, final String message)
	  {
		PushRegistrationManager.showNotification(title, message,this);
	}

	// Messages are received on a background thread, so it is safe to perform
	// time consuming work such as file IO.
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			final String messageType =
				gcm.getMessageType(intent);

			// Intents with no extras skip all handling but still reach handleIntent.
			if (extras != null && !extras.isEmpty()) {
				// Send errors and deleted-message reports show the bundle's toString under a
				// string-resource title.
				if ("send_error".equals(messageType)) {
					showMessageNotification(
						getString(R.string.GCM_send_error), extras
						.toString());
				}
				else if ("deleted_messages".equals(messageType)) {
					showMessageNotification(
						getString(R.string.GCM_msg_delete), extras
						.toString());
				}
				else if ("gcm".equals(messageType)) {
					handleMessage(this, intent);
				}
			}
			// Called last for each non-null intent, after any dispatch above.
			GcmBroadcastReceiver.handleIntent(intent);
		}
	}
}
