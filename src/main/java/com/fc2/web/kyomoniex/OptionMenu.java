/*
 * Builds a settings screen by filling one vertical LinearLayout (R.id.OptionMenu) with preference
 * rows, blue title views and small gray comment views, choosing which groups to add from the
 * selected options-menu item id. refreshMenu is the single dispatcher to the add*Items builders;
 * switching pages first empties the layout with clearMenuView and then rebuilds it. Click actions,
 * dialog listeners, ringtone pickers and in-app billing callbacks each hold this activity and come
 * back through onActivityResult, the show* methods and shared fields such as pendingSetting,
 * statusText, priorityView and the calendar fields. Settings edited on any page are persisted by
 * AppConfig.saveItems when the activity is destroyed.
 */
package com.fc2.web.kyomoniex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.fc2.web.kyomoniex.lib.BillingHelper;
import com.fc2.web.kyomoniex.lib.BillingListener;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.Priority;

/**
 * メインのオプションメニューActivity
 * 
 */
public class OptionMenu extends Activity {
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity, which keeps a
	 * chosen playback date and time; addPlaybackItems creates it when it is null or when the
	 * one-hour check there passes.
	 */
	static Calendar calendar;
	/**
	 * Request codes matched in onActivityResult: 1 is the purchase flow, and 2 to 7 map in order
	 * to the six ringtone slots uriKeyIntensity0 through uriKeyIntensity5Plus.
	 */
	private final int requestCodePurchase = 1;
	private final int requestCodeRingtone2 = 2;
	private final int requestCodeRingtone3 = 3;
	private final int requestCodeRingtone4 = 4;
	private final int requestCodeRingtone5 = 5;
	private final int requestCodeRingtone6 = 6;
	private final int requestCodeRingtone7 = 7;
	/**
	 * Prefix of the priority status line, read once in onCreate; showPriorityNotificationStatus
	 * appends either the remaining count or the not-registered text to it.
	 */
	private String orderText;
	/**
	 * Holds the purchasable priority row once it is added; addPurchasedItems only adds a row while
	 * this is null, and clearMenuView sets it back to null so a rebuilt page can add the row
	 * again.
	 */
	View priorityView;
	/**
	 * Stays null in debug mode or when Google Play services are not available; each use in this
	 * class checks for null first.
	 */
	BillingHelper billingHelper = null;
	/**
	 * Created only by addPriorityItems outside debug mode, and recreated on each build of that
	 * page; showPriorityNotificationStatus writes the status into it.
	 */
	private TextView statusText;
	/**
	 * Menu item id of the page being shown; 0 when the launching intent has no selection extra, in
	 * which case refreshMenu matches no case and the list stays empty.
	 */
	int selectedItemId;
	/**
	 * Last page id actually rendered; refreshMenu copies it back into selectedItemId after the
	 * privacy policy dialog, so that entry never becomes the current page.
	 */
	int previousItemId;
	/**
	 * Created on the UI thread in onCreate; refreshMenu posts its delayed retry here.
	 */
	Handler handler;
	/**
	 * Posted by refreshMenu when the layout is not found yet, so the page build is tried again
	 * later.
	 */
	private final Runnable refreshTask = new DeferredMenuRefresh(this);
	/**
	 * One click action per preference row; each is built once with this instance and holds it, so
	 * the same objects are reused by every rebuild and can call back into the activity's fields
	 * and show* methods.
	 */
	private final ViewClickAction autoInvokeListener = new AutoInvokeWarningAction(this);
	private final ViewClickAction screenlockDisplayListener = new ScreenlockDisplayWarningAction(this);
	private final ViewClickAction notificationListener = new AutoUpdateClickHandler(this);
	private final ViewClickAction pgaListener = new SilentRegistrationClickHandler(this);
	private final ViewClickAction regionalListener = new RegionSelectClickHandler(this);
	private final ViewClickAction eewListener = new ReceiveEewClickHandler(this);
	private final ViewClickAction eewTestListener = new EewTestAction(this);
	private final ViewClickAction eewEpicenterTestListener = new EewEpicenterTestAction(this);
	private final ViewClickAction reregistrationListener = new ReregisterAction(this);
	private final ViewClickAction registrationInfoListener = new ServerRegistrationAction(this);
	private final ViewClickAction alarmSoundListener = new FirstSoundPickAction(this);
	private final ViewClickAction alarmSoundListener2 = new SecondSoundPickAction(this);
	private final ViewClickAction alarmSoundListener3 = new ThirdSoundPickAction(this);
	private final ViewClickAction alarmSoundListener4 = new FourthSoundPickAction(this);
	private final ViewClickAction alarmSoundListener5 = new FifthSoundPickAction(this);
	private final ViewClickAction alarmSoundListener6 = new SixthSoundPickAction(this);
	private final ViewClickAction alarmSoundTestListener = new StartQuakeNotifyAction(this);
	private final ViewClickAction iconOnBarListener = new ToggleQuakeServiceAction(this);
	private final ViewClickAction twitterListener = new AuthToggleAction(this);
	private final ViewClickAction imageAttachedListener = new ImageAttachedAction(this);
	private final ViewClickAction waveImageListener = new WaveImageWarningAction(this);
	/**
	 * Null in the shown code; nothing in this class assigns it.
	 */
	EarthquakeHistoryService earthquakeHistoryService = null;
	private final ViewClickAction earthquakeHistoryListener = new StartQuakeHistoryAction(this);
	private final ViewClickAction playbackListener = new SelectServerAction(this);
	/**
	 * Attached to the serverConnect row in addServerItems.
	 */
	private final ViewClickAction serverListener = new SelectServerAction(this);
	private final ViewClickAction timeAdjustListener = new SyncServerTimeAction(this);
	/**
	 * Fixed view ids given to the playback date and time rows in addPlaybackItems with setViewId.
	 */
	final int dateViewId = 1081;
	final int timeViewId = 1082;
	/**
	 * Fixed UTC+9 offset used for the playback calendar when alwaysJst is on; a plain GMT offset
	 * zone has no daylight-saving rules, so the offset never changes.
	 */
	private final TimeZone jstTimeZone = TimeZone.getTimeZone("GMT+9:00");
	/**
	 * Element 0 is an empty string, so the records start at index 1; each later element is one
	 * comma-separated record of 15 fields in a fixed order, and runs of consecutive records repeat
	 * the same sixth field.
	 */
	String[] sampleEarthquakeData = { "",

			"37" + "," + "00" + "," + "2013/12/27 19:31:34" + "," + "0" + "," + "1" + ","
					+ "ND20131227193128" + "," + "2013/12/27 19:31:18" + "," + "40.2" + "," + "142.3" + "," + "岩手県沖"
					+ "," + "30" + "," + "4.1" + "," + "2" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/12/27 19:31:36" + "," + "0" + "," + "2" + ","
					+ "ND20131227193128" + "," + "2013/12/27 19:31:18" + "," + "40.2" + "," + "142.3" + "," + "岩手県沖"
					+ "," + "30" + "," + "4.9" + "," + "3" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/12/27 19:31:39" + "," + "0" + "," + "3" + ","
					+ "ND20131227193128" + "," + "2013/12/27 19:31:18" + "," + "40.2" + "," + "142.4" + "," + "岩手県沖"
					+ "," + "30" + "," + "5.0" + "," + "3" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/12/27 19:32:24" + "," + "9" + "," + "7" + ","
					+ "ND20131227193128" + "," + "2013/12/27 19:31:17" + "," + "40.2" + "," + "142.4" + "," + "岩手県沖"
					+ "," + "20" + "," + "4.9" + "," + "3" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/29 12:59:23" + "," + "0" + "," + "1" + ","
					+ "ND20131129125903" + "," + "2013/11/29 12:58:38" + "," + "26.9" + "," + "130.2" + "," + "奄美大島近海"
					+ "," + "10" + "," + "3.9" + "," + "1" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/29 12:59:54" + "," + "0" + "," + "3" + ","
					+ "ND20131129125903" + "," + "2013/11/29 12:58:38" + "," + "26.9" + "," + "130.2" + "," + "奄美大島近海"
					+ "," + "10" + "," + "3.4" + "," + "不明" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/29 13:00:02" + "," + "9" + "," + "4" + ","
					+ "ND20131129125903" + "," + "2013/11/29 12:58:38" + "," + "26.9" + "," + "130.2" + "," + "奄美大島近海"
					+ "," + "10" + "," + "3.4" + "," + "不明" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/27 04:25:02" + "," + "0" + "," + "1" + ","
					+ "ND20131127042449" + "," + "2013/11/27 04:24:28" + "," + "22.9" + "," + "121.4" + "," + "台湾付近"
					+ "," + "150" + "," + "3.5" + "," + "不明" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/27 04:25:02" + "," + "0" + "," + "2" + ","
					+ "ND20131127042449" + "," + "2013/11/27 04:24:29" + "," + "22.9" + "," + "121.4" + "," + "台湾付近"
					+ "," + "140" + "," + "3.7" + "," + "1" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/27 04:25:20" + "," + "0" + "," + "3" + ","
					+ "ND20131127042449" + "," + "2013/11/27 04:24:29" + "," + "23.0" + "," + "122.2" + "," + "台湾付近"
					+ "," + "140" + "," + "3.5" + "," + "1" + "," + "1" + "," + "0",

			"37" + "," + "00" + "," + "2013/11/27 04:25:37" + "," + "9" + "," + "4" + ","
					+ "ND20131127042449" + "," + "2013/11/27 04:24:29" + "," + "23.0" + "," + "122.2" + "," + "台湾付近"
					+ "," + "140" + "," + "3.8" + "," + "2" + "," + "1" + "," + "0", };

	/**
	 * Passed to billingHelper.getPurchases in addPriorityItems and to getSkuDetails in
	 * refreshPriorityStatus, so results of both requests arrive through this one handler.
	 */
	final BillingListener billingListener = new ServerResponseHandler(this);

	/**
	 * Creates an intent to pick a ringtone.
	 * 
	 * @param titleResId The resource id for the title of the type of ringtone to pick.
	 * @return The {@link Intent}.
	 */
	Intent buildRingtonePickerIntent(final int titleResId) {
		// Lists every ringtone type and offers the system default entry while hiding the silent
		// entry; the picker title is the string resource given by the caller.
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(titleResId));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		return intent;
	}

	/**
	 * Create a title view.
	 * 
	 * @param text to be title
	 * @return view of title
	 */
	private TextView createTitleView(final String text) {
		final TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(22);
		// Title color from the hexadecimal components 0x33, 0xB5, 0xE5; the size 22 is in scaled
		// pixels, the unit setTextSize(float) uses.
		textView.setTextColor(Color.rgb(0x33, 0xB5, 0xE5));
		return textView;
	}

	/**
	 * Resets priorityView together with emptying the list, so the next build of the priority page
	 * can add its purchase row again; both must change together or the row would be skipped.
	 */
	private void clearMenuView() {
		priorityView = null;
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.removeAllViews();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == requestCodeRingtone2) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodeRingtone3) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodeRingtone4) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodeRingtone5) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodeRingtone6) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodeRingtone7) {
			handleRingtoneResult(requestCode, resultCode, data);
		} else if (requestCode == requestCodePurchase) {
			handlePurchaseResult(resultCode, data);
		}
	}

	private void handleRingtoneResult(final int requestCode, final int resultCode, final Intent data) {

		// A cancelled picker leaves the stored URI untouched; any other result stores the picked
		// URI as a string, or null when the extra is absent, which clears that slot.
		if (resultCode != RESULT_CANCELED) {
			Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// Each code selects its own slot, for example request code 4 writes uriKeyIntensity2
			// and code 7 writes uriKeyIntensity5Plus.
			if (requestCode == requestCodeRingtone2) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity0;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity0;
					item.setTextValue(null);
				}
			} else if (requestCode == requestCodeRingtone3) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity1;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity1;
					item.setTextValue(null);
				}
			} else if (requestCode == requestCodeRingtone4) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity2;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity2;
					item.setTextValue(null);
				}
			} else if (requestCode == requestCodeRingtone5) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity3;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity3;
					item.setTextValue(null);
				}
			} else if (requestCode == requestCodeRingtone6) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity4;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity4;
					item.setTextValue(null);
				}
			} else if (requestCode == requestCodeRingtone7) {
				if (ringtone != null) {
					final PreferenceItem item = AppConfig.uriKeyIntensity5Plus;
					item.setTextValue(ringtone.toString());
				} else {
					final PreferenceItem item = AppConfig.uriKeyIntensity5Plus;
					item.setTextValue(null);
				}
			}
		}

	}

	/**
	 * Only an OK result that carries data is examined. A response code of 0 with purchase data is
	 * parsed as JSON, and its purchaseToken and developerPayload go on to FetchInfoTask when
	 * billingHelper.isValidNonce accepts the payload; any other outcome shows a message dialog.
	 */
	private void handlePurchaseResult(final int resultCode, final Intent data) {
		if ((resultCode == RESULT_OK) && (data != null)) {
			// A missing RESPONSE_CODE extra reads as 0, so such a result is rejected only when the
			// purchase data is also missing.
			final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if ((responseCode == 0) && (purchaseData != null)) {
				try {
					final JSONObject jo = new JSONObject(purchaseData);
					final String token = jo.getString("purchaseToken");
					final String nonce = jo.getString("developerPayload");

					// Without a billing helper a parsed purchase is neither checked nor sent on,
					// and no dialog appears.
					if (billingHelper != null) {
						if (billingHelper.isValidNonce(nonce)) {
							new FetchInfoTask(this, token, nonce).execute();
						} else {
							new MessageDialogRunnable2(this, R.string.purchase_item, R.string.possibility_cannot_buy_correctly).show2();
						}
					}

				} catch (final JSONException e) {
					// Also reached when purchaseToken or developerPayload is absent, because
					// JSONObject.getString throws JSONException for a missing key.
					new MessageDialogRunnable2(this, R.string.purchase_item, R.string.json_syntax_error).show2();
				}
			} else {
				// Appends the numeric response code in parentheses; for example a response code of
				// 0 with no purchase data shows the could-not-buy text followed by (0).
				new MessageDialogRunnable2(this, R.string.purchase_item, getString(R.string.could_not_buy) + "(" + responseCode + ")").show2();
			}
		}
	}

	/**
	 * Remembers the view and setting, and asks the user to enable location
	 * services when no network location is known.
	 */
	void showLocationRequiredDialog(final View view, final PreferenceItem setting) {
		// Both fields are stored before the location check, so the dialog buttons and later
		// warnings such as showImageAttachWarning read them even when no dialog appears.
		pendingView = view;
		pendingSetting = setting;
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The dialog appears only when the network provider has no last known location; when one
		// exists the method returns with only the pending fields updated.
		if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(pendingSetting.getTitle());
			builder.setMessage(R.string.location_service_required);
			builder.setNegativeButton(R.string.cancel, new ToggleSpinnerResetListener(this));
			builder.setPositiveButton(R.string.apply, new DismissListener(this));
			builder.create().show();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_option_menu);

		// AppConfig.init has to run before refreshMenu, because every row builder reads AppConfig
		// items.
		AppConfig.init(this);

		// Billing is set up only outside debug mode and only when Google Play services report
		// SUCCESS; otherwise billingHelper stays null and the priority page shows the cannot-buy
		// comment instead of a purchase row.
		if (!AppState.debugMode) {
			final int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
				billingHelper = new BillingHelper();
				billingHelper.bindService(this);
			}
		}

		orderText = getString(R.string.current_notification_order);

		// Must exist before refreshMenu runs, since refreshMenu may post its retry task to it.
		handler = new Handler();

		// The caller can choose the first page through this extra; it defaults to 0 when absent.
		selectedItemId = getIntent().getIntExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", 0);

		refreshMenu();

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_option_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Unbinds billing first, then empties the list, then saves settings, all before the
		// superclass call.
		if (billingHelper != null) {
			billingHelper.unbind(this);
		}

		clearMenuView();

		// Persists every setting changed on any page, so edits made while the screen was open are
		// written here at destruction.
		AppConfig.saveItems(this);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Picking the item already shown does nothing. Terminate stops KmexService and closes the
		// screen, the statistics item opens another activity without changing the page, and every
		// other item clears the list and rebuilds it for the new id.
		if (item.getItemId() != selectedItemId) {
			if (item.getItemId() == R.id.item_terminate) {
				stopService(new Intent(this, KmexService.class));
				finish();
			} else if (item.getItemId() == R.id.item_satisitcal) {
				startActivity(new Intent(this, StaisticalAnalysisActivity.class));
			} else {
				clearMenuView();
				selectedItemId = item.getItemId();
				refreshMenu();
			}
		}

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applied in onStart, so a change to displayWhenScreenlock takes effect the next time the
		// activity starts; this code only adds the flag and never removes it.
		if (AppConfig.displayWhenScreenlock.isOn()) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			getWindow().setAttributes(lp);
		}
	}

	final void refreshMenu() {
		// Skipped once the activity is finishing, because this method is also reached from the
		// delayed retry.
		if (!isFinishing()) {
			LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
			// When the layout is not present yet, the build is retried through refreshTask after
			// 300 ms instead of proceeding.
			if (list == null) {
				handler.postDelayed(refreshTask, 300);
			} else {
				// The privacy policy is a dialog, not a page: after showing it, selectedItemId
				// falls back to previousItemId so the earlier page is rebuilt. For example, on the
				// alarm page, choosing the privacy policy clears the list, shows the dialog and
				// then adds the alarm rows again.
				if (selectedItemId == R.id.item_privacy_policy) {
					showPrivacyPolicy();
					selectedItemId = previousItemId;
				} else {
					previousItemId = selectedItemId;
				}
				// Each case appends its groups in the order listed; an id with no case leaves the
				// list empty.
				switch (selectedItemId) {
					case R.id.item_notification:
						addNotificationItems();
						addMessageItems();
						addSpacerView();
						break;
					case R.id.item_priority:
						addPriorityItems();
						break;
					case R.id.item_alarm:
						addAlarmItems();
						addSpacerView();
						break;
					case R.id.item_display:
						addEarthquakeHistoryItems();
						addDisplayItems();
						addSpacerView();

						break;
					case R.id.item_operation:
						addServerItems();
						addRegistrationItems();
						addOperationItems();
						addDetectionItems();
						addSpacerView();
						break;
					case R.id.item_twitter:
						addTwitterItems();
						addAuthenticationItems();
						addSpacerView();
						break;
					case R.id.item_wave_plot:
						addWavePlotItems();
						addSpacerView();
						break;
					case R.id.item_playback:
						addPlaybackItems();
						addMiscItems();
						addSpacerView();
						break;
				}
			}
		}
	}

	private void showPrivacyPolicy() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A neutral button with a null listener only dismisses the dialog when pressed.
		builder.setNeutralButton(R.string.close, null);
		builder.setTitle(R.string.menu_privacy_policy);
		builder.setMessage(R.string.privacy_policy);
		AlertDialog alertDlg = builder.create();
		alertDlg.show();
	}

	/**
	 * Null text is ignored. API 11 and later use the content ClipboardManager and older versions
	 * the text one, so the newer class is only touched on versions that have it.
	 */
	final void copyToClipboard(final String text) {
		if (text != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				copyTextClip(text);
			} else {
				copyTextLegacy(text);
			}
		}
	}

	/**
	 * An empty line at title size 22, added last to leave space at the bottom of a page.
	 */
	private void addSpacerView() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		final TextView textView = new TextView(this);
		textView.setText("");
		textView.setTextSize(22);
		list.addView(textView);
	}

	private void copyTextLegacy(final String text) {
		android.text.ClipboardManager cm;
		cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm.setText(text);
	}

	/**
	 * Debug mode adds the receiveEew group with its report and test rows; the showDetailKansokuten
	 * and speechDetailKansokuten rows appear only when the language is Japanese and debug mode is
	 * off.
	 */
	private void addNotificationItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.menu_notification)));

		list.addView(AppConfig.notificationCondition.createView(this, notificationListener));
		list.addView(createCommentView(getString(R.string.comment_pga_settings)));

		list.addView(AppConfig.bholeAccNotification.createView(this, pgaListener));
		list.addView(createCommentView(getString(R.string.comment_bhole_notification)));

		// The notificationArea row gets a new ShowOptionDialogAction on each build instead of a
		// shared field.
		list.addView(AppConfig.notificationArea.createView(this, new ShowOptionDialogAction(this)));
		list.addView(createCommentView(getString(R.string.comment_require_location_service)));

		// createRegionalItem builds a new item on each rebuild, unlike the AppConfig fields whose
		// items are reused.
		list.addView(AppConfig.createRegionalItem().createView(this, regionalListener));
		list.addView(createCommentView(getString(R.string.comment_notification_area)));

		if (AppState.debugMode) {
			list.addView(AppConfig.receiveEew.createView(this, eewListener));
			// The EEW comment is added only while TweetSender reports no authorization.
			if (!TweetSender.isAuthorized()) {
				list.addView(createCommentView(getString(R.string.comment_eew)));
			}
			list.addView(AppConfig.eewReport.createView(this, null));
			list.addView(AppConfig.eewTest.createView(this, eewTestListener));
			list.addView(AppConfig.eewEpicenterTest.createView(this, eewEpicenterTestListener));
		}
		list.addView(AppConfig.alarmSound.createView(this, null));
		list.addView(AppConfig.voiceNotification.createView(this, null));
		list.addView(AppConfig.vibrator.createView(this, null));
		list.addView(createCommentView(""));

		if (LocalizedText.getOrCreate(this).getLanguage() == Language.JAPANESE && !AppState.debugMode) {
			list.addView(AppConfig.showDetailKansokuten.createView(this, null));
			list.addView(createCommentView(getString(R.string.comment_detail_kansokuten)));
			list.addView(AppConfig.speechDetailKansokuten.createView(this, null));
			list.addView(createCommentView(getString(R.string.comment_speech_detail_kansokuten)));
		}

		list.addView(AppConfig.bholeAccAlarmOn.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_bhole_alarm_on)));

		list.addView(createTitleView(getString(R.string.auto_invoke)));
		list.addView(AppConfig.autoInvoke.createView(this, autoInvokeListener));
		list.addView(createCommentView(getString(R.string.comment_auto_display)));

		list.addView(AppConfig.displayWhenScreenlock.createView(this, screenlockDisplayListener));
		list.addView(createCommentView(getString(R.string.comment_display_when_scrrenlock)));

		list.addView(createTitleView(getString(R.string.android_wear_settings)));
		list.addView(AppConfig.androidWearDisplay.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_android_wear_notify)));

	}

	/**
	 * Marked for HONEYCOMB so the API 11 clipboard class is accepted by lint; it is only called
	 * after the SDK_INT check in copyToClipboard. The clip label is "data".
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyTextClip(final String text) {
		android.content.ClipboardManager cm;
		cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("data", text));
	}

	/**
	 * Adds the sensitivity row only in debug mode; outside it this group adds nothing.
	 */
	private void addDetectionItems() {

		if (AppState.debugMode) {
			LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

			list.addView(createTitleView(getString(R.string.detection_sensitivity)));
			list.addView(AppConfig.detectionSensitivity.createView(this, null));
		}
	}

	/**
	 * Outside debug mode, warns when automatic tweets are on together with image attachment or the
	 * wave image; the dialog title is taken from pendingSetting.
	 */
	final void showImageAttachWarning() {
		if (!AppState.debugMode) {
			if (AppConfig.automaticTweets.isOn() && (AppConfig.imageAttached.isOn() || AppConfig.tweetsWaveImage.isOn())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(pendingSetting.getTitle());
				builder.setMessage(R.string.msg_cannot_image_attach);

				builder.setNegativeButton(R.string.cancel, new ToggleCheckResetListener(this));
				builder.setPositiveButton(R.string.apply, new ClearSettingsListener(this));
				builder.create().show();
			}
		}
	}

	/**
	 * In debug mode the page holds only a push-mode comment. Otherwise it adds the explanation and
	 * a status line, starts LoadInfoTask, and asks billing for existing purchases through
	 * billingListener, or adds a cannot-buy comment when billing is unavailable.
	 */
	private void addPriorityItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.regist_priority_notification)));

		if (AppState.debugMode) {
			list.addView(createCommentView(getString(R.string.comment_valid_in_push_mode)));
		} else {
			final TextView text1 = new TextView(this);
			text1.setText(getString(R.string.comment_regist_priority_notification));
			text1.setTextSize(18);
			list.addView(text1);

			// A new TextView on each build, so the status is written into the page currently
			// shown; it reads just orderText until showPriorityNotificationStatus replaces the
			// text.
			statusText = new TextView(this);

			statusText.setText(orderText);
			statusText.setTextSize(18);

			list.addView(statusText);

			// Started again on every build of this page.
			new LoadInfoTask(this).execute();

			if (billingHelper != null) {
				billingHelper.getPurchases(this, null, billingListener);
			} else {
				list.addView(createCommentView(getString(R.string.cannot_buy_priority)));
			}
		}

	}

	/**
	 * Requests details for the single product id priority_notification; does nothing when billing
	 * is unavailable.
	 */
	final void refreshPriorityStatus() {
		if (billingHelper != null) {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add("priority_notification");
			billingHelper.getSkuDetails(this, skuList, billingListener);
		}
	}

	private void addRegistrationItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.confirm_registration_on_server)));
		list.addView(AppConfig.createRegistrationItem().createView(this, reregistrationListener));
		list.addView(createCommentView(getString(R.string.comment_reregistration)));
		list.addView(AppConfig.createConfirmItem().createView(this, registrationInfoListener));
		list.addView(createCommentView(getString(R.string.comment_show_regist_info)));
	}

	/**
	 * Debug mode follows backgroundMode with the push-mode comment and the
	 * runInBackgroundWhenPowerOn row; otherwise only the background-mode comment follows.
	 */
	private void addOperationItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.operation_mode_setting)));

		list.addView(AppConfig.backgroundMode.createView(this, null));

		if (AppState.debugMode) {
			list.addView(createCommentView(getString(R.string.comment_change_to_push_mode)));

			list.addView(AppConfig.runInBackgroundWhenPowerOn.createView(this, null));
		} else {
			list.addView(createCommentView(getString(R.string.comment_change_to_background_mode)));
		}

	}

	private void addMessageItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.message_notification_settings)));
		list.addView(AppConfig.notificationMessage.createView(this, null));
		list.addView(createCommentView(""));
		list.addView(AppConfig.notificationWhenDisplayOff.createView(this, null));
	}

	/**
	 * The volume row is chosen from the current audio route in the order Bluetooth A2DP, wired
	 * headset, then built-in output, so with both a headset and Bluetooth connected the Bluetooth
	 * volume is shown. The route is read again for the voice volume row, and each
	 * SeekBarDialogHandler edits the same item its row shows.
	 */
	private void addAlarmItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.alarm_sound_settings)));

		PreferenceItem v;

		if (isBluetoothA2dpOn()) {
			v = AppConfig.getBluetoothAlarmVolume();
		} else if (isWiredHeadsetOn()) {
			v = AppConfig.getHeadphoneAlarmVolume();
		} else {
			v = AppConfig.getAlarmVolume();
		}

		list.addView(v.createView(this, new SeekBarDialogHandler(this, getString(R.string.alarm_volume), v)));

		list.addView(AppConfig.ringTime.createView(this, null));

		// Rows soundSelect0 through soundSelect5 each get their own pick action.
		list.addView(AppConfig.soundSelect0.createView(this, alarmSoundListener));

		list.addView(AppConfig.soundSelect1.createView(this, alarmSoundListener2));

		list.addView(AppConfig.soundSelect2.createView(this, alarmSoundListener3));

		list.addView(AppConfig.soundSelect3.createView(this, alarmSoundListener4));

		list.addView(AppConfig.soundSelect4.createView(this, alarmSoundListener5));

		list.addView(AppConfig.soundSelect5.createView(this, alarmSoundListener6));

		if (isBluetoothA2dpOn()) {
			v = AppConfig.getBluetoothVoiceVolume();
		} else if (isWiredHeadsetOn()) {
			v = AppConfig.getHeadphoneVoiceVolume();
		} else {
			v = AppConfig.getVoiceVolume();
		}

		list.addView(v.createView(this, new SeekBarDialogHandler(this, getString(R.string.voice_notification_volume), v)));

		list.addView(createCommentView(""));

		list.addView(AppConfig.soundWhenIntensityIncrease.createView(this, null));

		list.addView(createCommentView(""));
		list.addView(AppConfig.soundsWhenVibratorOrSilent.createView(this, null));

		list.addView(createCommentView(""));

		list.addView(AppConfig.omitRepeatSameWord.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_omit_same_word)));

		// speechYomiText is shown only for Japanese; alwaysJapanese is shown for other languages,
		// and for Japanese too once it is on, which leaves a way to turn it back off.
		if (LocalizedText.getOrCreate(this).isJapanese()) {
			list.addView(AppConfig.speechYomiText.createView(this, null));
			list.addView(createCommentView(getString(R.string.comment_speech_yomi)));
		}

		if (!LocalizedText.getOrCreate(this).isJapanese() || AppConfig.alwaysJapanese.isOn()) {
			list.addView(AppConfig.alwaysJapanese.createView(this, null));
			list.addView(createCommentView(getString(R.string.comment_always_japanese)));
		}

		list.addView(AppConfig.createAlarmSoundTestItem().createView(this, alarmSoundTestListener));

	}

	/**
	 * Read once per page build; an audio route change after the page is built does not swap the
	 * volume row.
	 */
	private boolean isWiredHeadsetOn() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn();
	}

	private boolean isBluetoothA2dpOn() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		return audioManager.isBluetoothA2dpOn();
	}

	/**
	 * kansokutenOnMap appears for Japanese or when alwaysJapanese is on, and alwaysIconOnBar only
	 * outside debug mode.
	 */
	private void addDisplayItems() {

		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.display_settings)));

		list.addView(AppConfig.displayMap.createView(this, new BoreholeModeHandler(this)));

		list.addView(createCommentView(""));

		list.addView(AppConfig.mapBackground.createView(this, null));
		list.addView(AppConfig.detectionBoxDisplay.createView(this, null));
		list.addView(AppConfig.pgaIndicatorDisplay.createView(this, null));

		if (LocalizedText.getOrCreate(this).isJapanese() || AppConfig.alwaysJapanese.isOn()) {
			list.addView(AppConfig.kansokutenOnMap.createView(this, null));
		}

		list.addView(AppConfig.psWaveCircleDisplay.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_pswave)));

		list.addView(AppConfig.alwaysJst.createView(this, null));

		if (!AppState.debugMode) {
			list.addView(AppConfig.alwaysIconOnBar.createView(this, iconOnBarListener));
		}

		list.addView(AppConfig.maxIntOnBar.createView(this, null));

		list.addView(createCommentView(""));

		list.addView(AppConfig.keepScreenOn.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_keep_screen_on)));

		if (!LocalizedText.getOrCreate(this).isJapanese() || AppConfig.alwaysJapanese.isOn()) {
			list.addView(AppConfig.alwaysJapanese.createView(this, null));
			list.addView(createCommentView(getString(R.string.comment_always_japanese)));
		}

	}

	/**
	 * In debug mode the imageAttached row has no click action; outside it imageAttachedListener
	 * reacts to changes and a push-mode comment follows. The header and tail rows each open a
	 * TextInputDialog bound to AppConfig.tweetHeader or AppConfig.tweetTail.
	 */
	private void addTwitterItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.menu_twitter)));

		list.addView(AppConfig.automaticTweets.createView(this, twitterListener));

		if (TweetSender.isAuthorized()) {
			list.addView(createCommentView(getString(R.string.application_authorized)));
		} else {
			list.addView(createCommentView(getString(R.string.msg_application_authentication_required)));
		}

		if (AppState.debugMode) {
			list.addView(AppConfig.imageAttached.createView(this, null));
		} else {
			list.addView(AppConfig.imageAttached.createView(this, imageAttachedListener));
			list.addView(createCommentView(getString(R.string.comment_image_attach_in_push_mode)));
		}

		list.addView(AppConfig.getTweetHeader().createView(
				this,
				new TextInputDialog(this, getString(R.string.tweet_header_string), 2, false, getString(R.string.apply),
						AppConfig.tweetHeader, new TweetHeaderInputHandler(this))));

		list.addView(AppConfig.getTweetTail().createView(
				this,
				new TextInputDialog(this, getString(R.string.tweet_tail_string), 2, false, getString(R.string.apply),
						AppConfig.tweetTail, new TweetTailInputHandler(this))));
		list.addView(createCommentView(getString(R.string.comment_tweet_add_string)));

		list.addView(AppConfig.tweetsOnDetect.createView(this, null));

		list.addView(AppConfig.tweetsIntensityInfo.createView(this, null));

		list.addView(AppConfig.tweetsEewInfo.createView(this, null));
		list.addView(AppConfig.tweetsBholeInfo.createView(this, null));
		list.addView(AppConfig.tweetsWaveImage.createView(this, waveImageListener));
		list.addView(createCommentView(getString(R.string.comment_wave_image)));


	}

	/**
	 * Shows when automatic tweets are on, an image would be attached (imageAttached outside debug
	 * mode, or tweetsWaveImage in any mode), and at least one of autoInvoke and
	 * displayWhenScreenlock is off. For example, with tweets and wave image on, autoInvoke on and
	 * screen-lock display off, the dialog appears; with both display options on it does not.
	 */
	final void showTweetImageWarning() {
		if (AppConfig.automaticTweets.isOn() && ((!AppState.debugMode && AppConfig.imageAttached.isOn()) || AppConfig.tweetsWaveImage.isOn())
				&& (!AppConfig.autoInvoke.isOn() || !AppConfig.displayWhenScreenlock.isOn())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.msg_tweet_with_image);
			// The message names both required options by their current titles, joined by the
			// localized "and" text.
			builder.setMessage(getString(R.string.tweet_with_image_require) + AppConfig.autoInvoke.getTitle() + getString(R.string.and)
					+ AppConfig.displayWhenScreenlock.getTitle() + getString(R.string.options_are_turned_on));
			builder.setNegativeButton(R.string.cancel, new ToggleResetListener(this));
			builder.setPositiveButton(R.string.apply, new EnableAutoDisplayListener(this));
			builder.create().show();
		}
	}

	/**
	 * Unlike the header and tail dialogs, the PIN input has no bound setting and hands its text to
	 * PinSubmitHandler; the test tweet row uses AuthorizedTextInputDialog with a
	 * TweetSubmitHandler.
	 */
	private void addAuthenticationItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.application_authentication)));

		list.addView(AppConfig.getApplicationAuthentication().createView(this, new TwitterAuthClickHandler(this)));

		list.addView(AppConfig.getPin().createView(this,
				new TextInputDialog(this, getString(R.string.pin_input), 1, true, getString(R.string.apply), null, new PinSubmitHandler(this))));

		if (TweetSender.isAuthorized()) {
			list.addView(createCommentView(getString(R.string.pin_input_done)));
		} else {
			list.addView(createCommentView(getString(R.string.msg_input_pin)));
		}

		list.addView(AppConfig.getTweetTest().createView(
				this,
				new AuthorizedTextInputDialog(this, getString(R.string.tweet), 5, false, getString(R.string.send), null,
						new TweetSubmitHandler(this))));

	}

	/**
	 * waveformSelect gets a NoOpViewAction rather than null, and automaticWaveDisplay uses
	 * ShowIfSelectedHandler.
	 */
	private void addWavePlotItems() {

		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.menu_wave_plot)));

		list.addView(AppConfig.waveDisplay.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_wave_enable)));

		list.addView(AppConfig.automaticWaveDisplay.createView(this, new ShowIfSelectedHandler(this)));
		list.addView(createCommentView(getString(R.string.comment_auto_wave)));

		list.addView(AppConfig.waveformSelect.createView(this, new NoOpViewAction(this)));

		list.addView(createCommentView(""));

		list.addView(AppConfig.scale.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_plot_scale)));

		list.addView(AppConfig.obPointNumber.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_plot_height)));

		list.addView(AppConfig.boreholeWaveformAddCondition.createView(this, null));

		list.addView(createCommentView(""));

		list.addView(AppConfig.boreholeWaveformTweetCondition.createView(this, null));

		list.addView(createCommentView(""));

		list.addView(AppConfig.displayPointsInAutomatic.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_display_points)));

		list.addView(AppConfig.displayCurrentLocation.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_current_location)));

	}

	private void addMiscItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

		list.addView(createTitleView(getString(R.string.misc_settings)));

		list.addView(AppConfig.demoMode.createView(this, null));
		list.addView(createCommentView(getString(R.string.comment_demo_mode)));

	}

	/**
	 * The delete-history row is built new by createDeleteHistoryItem on each build and wired to
	 * earthquakeHistoryListener.
	 */
	private void addEarthquakeHistoryItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.msg_earthquake_history)));

		list.addView(AppConfig.historyNumber.createView(this, null));
		list.addView(AppConfig.createDeleteHistoryItem().createView(this, earthquakeHistoryListener));
		list.addView(AppConfig.historyOnMap.createView(this, null));

		list.addView(createCommentView(getString(R.string.msg_portrait_only)));
	}

	/**
	 * The time-adjust row is built new by createAdjustServerTimeItem on each build and wired to
	 * timeAdjustListener.
	 */
	private void addServerItems() {
		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.server_settings)));
		list.addView(AppConfig.serverConnect.createView(this, serverListener));
		list.addView(createCommentView(getString(R.string.comment_server_connection)));
		list.addView(AppConfig.serverNotRespond.createView(this, null));
		list.addView(AppConfig.createAdjustServerTimeItem().createView(this, timeAdjustListener));
		list.addView(createCommentView(getString(R.string.comment_time_adjust)));

	}

	private void addPlaybackItems() {

		LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);
		list.addView(createTitleView(getString(R.string.menu_playback)));

		// The calendar is replaced with the current time when it is null or when at least one hour
		// (3600 * 1000 ms) has passed since EewClock.localAnchor; otherwise the previously chosen
		// date and time are kept. For example, an anchor two hours old gives a fresh calendar,
		// while one ten minutes old keeps the old value.
		if ((System.currentTimeMillis() - EewClock.localAnchor.get()) >= (3600 * 1000L) || (calendar == null)) {
			calendar = Calendar.getInstance();
		}

		// Setting the zone keeps the same instant but changes the fields read below; with
		// alwaysJst on, a calendar at 00:00 UTC reads 09:00.
		if (AppConfig.alwaysJst.isOn()) {
			calendar.setTimeZone(jstTimeZone);
		} else {
			calendar.setTimeZone(TimeZone.getDefault());
		}

		calendarYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 stores a month from 1 to 12.
		calendarMonth = calendar.get(Calendar.MONTH) + 1;
		calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendarHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendarMinute = calendar.get(Calendar.MINUTE);

		// The date row shows the calendar formatted by LocalizedText and the time row shows
		// formatTimeString; both carry fixed ids so they can be found later.
		PreferenceItem d = AppConfig.createChangeDateItem(LocalizedText.getOrCreate(this).formatCalendar(calendar, false, true, true));
		d.setViewId(dateViewId);
		list.addView(d.createView(this, dateListener));

		PreferenceItem t = AppConfig.createChangeTimeItem(formatTimeString());
		t.setViewId(timeViewId);
		list.addView(t.createView(this, timeListener));

		list.addView(AppConfig.createReplayItem().createView(this, replayListener));

		if (AppState.debugMode) {
			list.addView(createCommentView(getString(R.string.comment_auto_tweet_warning)));
		}

	}

	/**
	 * Zero-pads hour and minute to two digits from the calendar fields: hour 9 and minute 5 give
	 * 09:05, and 14 and 30 give 14:30.
	 */
	final String formatTimeString() {
		final StringBuilder builder = new StringBuilder();
		if (calendarHour < 10) {
			builder.append("0");
		}
		builder.append(calendarHour);
		builder.append(":");
		if (calendarMinute < 10) {
			builder.append("0");
		}
		builder.append(calendarMinute);
		return builder.toString();
	}

	/**
	 * Declared after the methods but, like all field initializers, assigned during construction,
	 * so they are set before onCreate calls addPlaybackItems.
	 */
	private final ViewClickAction dateListener = new ShowDatePickerAction(this);
	final DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
	private final ViewClickAction timeListener = new ShowTimePickerAction(this);
	final TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this);
	private final ViewClickAction replayListener = new ApplyDateTimeAction(this);
	/**
	 * Snapshot of the static calendar taken in addPlaybackItems; calendarMonth is 1-based, unlike
	 * Calendar.MONTH.
	 */
	int calendarYear;
	int calendarMonth;
	int calendarDay;
	int calendarHour;
	int calendarMinute;
	/**
	 * Passed to ShowTitleDialogRunnable through these fields because showSummaryText posts to the
	 * UI thread; a second call before the runnable runs overwrites the first text.
	 */
	String alertTitle;
	String alertMessage;
	/**
	 * Set by showLocationRequiredDialog. pendingSetting must be non-null before showImageAttachWarning
	 * runs.
	 */
	View pendingView;
	PreferenceItem pendingSetting;

	/**
	 * Can be called off the UI thread: it stores the text and posts the dialog with runOnUiThread,
	 * and skips both when the activity is finishing.
	 */
	void showSummaryText(final String title, final String message) {
		if (!OptionMenu.this.isFinishing()) {
			alertTitle = title;
			alertMessage = message;
			runOnUiThread(new ShowTitleDialogRunnable(this));
		}
	}

	/**
	 * Adds at most one priority_notification row per page build, since priorityView blocks
	 * duplicates until clearMenuView resets it. A JSON error on one entry shows a dialog and the
	 * loop goes on with the next entry; nothing is added when the activity is finishing.
	 */
	void addPurchasedItems(final ArrayList<JSONObject> objList) {
		if (!OptionMenu.this.isFinishing()) {

			LinearLayout list = (LinearLayout) findViewById(R.id.OptionMenu);

			for (final JSONObject sd : objList) {
				try {
					boolean add = sd.getString("productId").equals("priority_notification");
					if (add && (priorityView == null) && (billingHelper != null)) {
						priorityView = billingHelper.createItemView(this, sd, new PriorityNotificationClickListener(this));
						list.addView(priorityView);
						list.addView(createCommentView(getString(R.string.comment_buy_priority_notification)));
					}

				} catch (final JSONException e) {
					new MessageDialogRunnable2(this, R.string.sku_item_info, R.string.json_syntax_error).show2();
				}
			}
		}
	}

	/**
	 * skuList and purchaseList are read at the same index, so they must be parallel. Each matching
	 * entry starts its own FetchInfoTask, and the first JSON error ends the loop with a dialog.
	 */
	void confirmPriorityPurchases(final ArrayList<String> skuList, final ArrayList<JSONObject> purchaseList) {
		try {
			for (int i = 0; i < skuList.size(); i++) {
				if (skuList.get(i).equals("priority_notification")) {
					final JSONObject jo = purchaseList.get(i);
					final String token = jo.getString("purchaseToken");
					final String nonce = jo.getString("developerPayload");
					new FetchInfoTask(this, token, nonce).execute();
				}
			}
		} catch (final JSONException e) {
			new MessageDialogRunnable2(this, R.string.confirm_regist_info, R.string.json_syntax_error).show2();
		}
	}

	/**
	 * Size 12 gray text; called with an empty string it serves as a small gap between rows.
	 */
	private TextView createCommentView(final String text) {
		final TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(12);
		textView.setTextColor(Color.GRAY);
		return textView;
	}

	/**
	 * Treats null info as the server being unreachable and shows a dialog. Active info stores
	 * getCurrentPriority and shows the remaining count, for example orderText, then 3, then the
	 * position text; inactive info writes 0 to priorityDelivery. The text is skipped when the
	 * activity is finishing, but the setting is still written.
	 */
	void showPriorityNotificationStatus(final Priority info) {

		if (info != null) {
			if (info.isActive()) {
				if (!isFinishing()) {
					statusText.setText(orderText + info.getRemaining() + getString(R.string.position));
				}
				AppConfig.priorityDelivery.setValue(info.getCurrentPriority());
			} else {
				if (!isFinishing()) {
					statusText.setText(orderText + getString(R.string.priority_notification_not_registered));
				}
				AppConfig.priorityDelivery.setValue(0);
			}
		} else {
			new MessageDialogRunnable2(this, R.string.priority_notification_info, R.string.cannot_access_notification_server).show2();
		}
	}

}
