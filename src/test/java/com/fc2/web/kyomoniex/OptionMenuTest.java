package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.UnpaidBillingService;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.TimeSyncManager;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {

	/**
	 * A new instance per test. Products added to it appear on the priority page, and it refuses
	 * purchases, which the priority test checks.
	 */
	private final UnpaidBillingService store = new UnpaidBillingService();
	/**
	 * Created in bindUnpaidStore and stopped in stopStandIn. The push-registration test reads and
	 * seeds its devices map.
	 */
	private StandInServer server;

	/**
	 * The Play Store's billing service, as the system would bind it (unbinding calls no onServiceDisconnected there),
	 * and the stand-ins as the app's hosts (pages load from the registry).
	 */
	@Before
	public void bindUnpaidStore() throws java.io.IOException {
		server = standIn();
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// Any bindService with this action and package gets the store field as its binder, under
		// the given component name.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	@After
	public void stopStandIn() {
		stop(server);
	}

	/**
	 * Puts itemId in the SELECT extra so the activity shows that page, then runs create, start and
	 * resume through setup(). It is static so OptionMenuDemoTest can reuse it.
	 */
	static ActivityController<OptionMenu> open(int itemId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionMenu.class);
		intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", itemId);
		return Robolectric.buildActivity(OptionMenu.class, intent).setup();
	}

	/**
	 * Only the direct children of R.id.OptionMenu count as rows. A page shown as a dialog, like
	 * the privacy policy, gives an empty list.
	 */
	private static List<View> rows(Activity menu) {
		ViewGroup list = (ViewGroup) menu.findViewById(R.id.OptionMenu);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/**
	 * Depth-first walk that appends the text of every TextView in view order and returns the same
	 * list it was given. Buttons extend TextView, so button captions are collected too.
	 */
	private static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private static List<String> texts(Activity menu) {
		return texts(menu.findViewById(R.id.OptionMenu), new ArrayList<String>());
	}

	/** The widget beside the title of the row for item. */
	static View widget(Activity menu, PreferenceItem item) {
		// Assumes each ViewGroup row starts with a TextView holding the title. It compares that
		// title exactly with the item's title and returns the row's second child.
		for (View row : rows(menu)) {
			if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(item.getTitle())) {
				return ((ViewGroup) row).getChildAt(1);
			}
		}
		throw new AssertionError("no row " + item.getTitle());
	}

	private static void select(Spinner spinner, int position) {
		// The listener is called directly after setSelection so the page's handler runs at once.
		// The position also serves as the id, and no row view is passed.
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	@Test
	public void everyMenuItemShowsItsPage() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppConfig.init(ctx);
		int[] ids = { R.id.item_notification, R.id.item_priority, R.id.item_alarm, R.id.item_display, R.id.item_operation,
				R.id.item_twitter, R.id.item_wave_plot, R.id.item_playback };
		String[][] shown = {
				{ AppConfig.notificationCondition.getTitle(), AppConfig.notificationArea.getTitle(), ctx.getString(R.string.regional_notification),
						AppConfig.autoInvoke.getTitle(), AppConfig.notificationWhenDisplayOff.getTitle() },
				{ ctx.getString(R.string.regist_priority_notification) },
				{ AppConfig.alarmVolume.getTitle(), AppConfig.ringTime.getTitle(), AppConfig.soundSelect5.getTitle(),
						AppConfig.voiceNotificationVolume.getTitle(), ctx.getString(R.string.alarm_sound_test) },
				{ AppConfig.historyNumber.getTitle(), ctx.getString(R.string.delete_history), AppConfig.displayMap.getTitle(),
						AppConfig.mapBackground.getTitle(), AppConfig.keepScreenOn.getTitle() },
				{ AppConfig.serverConnect.getTitle(), ctx.getString(R.string.adjust_server_time),
						ctx.getString(R.string.regist_to_notification_server), AppConfig.backgroundMode.getTitle() },
				{ AppConfig.automaticTweets.getTitle(), AppConfig.tweetHeader.getTitle(), AppConfig.tweetsWaveImage.getTitle(),
						ctx.getString(R.string.application_authentication), ctx.getString(R.string.pin) },
				{ AppConfig.waveDisplay.getTitle(), AppConfig.waveformSelect.getTitle(), AppConfig.boreholeWaveformTweetCondition.getTitle() },
				{ ctx.getString(R.string.replay_from_above_time), AppConfig.demoMode.getTitle() } };
		// ids and shown are parallel arrays. Page i must show every title in shown[i] somewhere
		// among its texts, in any order.
		for (int i = 0; i < ids.length; i++) {
			ActivityController<OptionMenu> controller = open(ids[i]);
			List<String> texts = texts(controller.get());
			for (String title : shown[i]) {
				assertTrue(title + " on page " + i + ": " + texts, texts.contains(title));
			}
			// Each page's activity is torn down before the next one opens.
			controller.pause().stop().destroy();
		}
		// The privacy policy is a dialog, not a page.
		OptionMenu menu = open(R.id.item_privacy_policy).get();
		assertTrue(rows(menu).isEmpty());
		// The privacy page has no rows; instead the latest alert dialog carries the privacy-policy
		// string as its message.
		assertEquals(menu.getString(R.string.privacy_policy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void changedValuesAreSavedAndReadBackAfterRecreate() throws Exception {
		ActivityController<OptionMenu> controller = open(R.id.item_alarm);
		OptionMenu menu = controller.get();
		// spinner
		select((Spinner) widget(menu, AppConfig.ringTime), 6);
		// seek bar dialog of the volume row
		widget(menu, AppConfig.alarmVolume).performClick();
		// The volume row opens an alert dialog whose custom view is a SeekBar.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(80);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the OK button before the next step reads
		// or writes anything.
		shadowOf(Looper.getMainLooper()).idle();
		// ringtone picker: choosing "ringtone" for intensity 0 asks the picker with request code 2
		select((Spinner) widget(menu, AppConfig.soundSelect0), 1);
		// Picking position 1 on the intensity-0 sound spinner starts the ringtone picker for a
		// result. The reply fed back below carries a content URI, which must end up under
		// uriKeyIntensity0.
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
		assertEquals(2, request.requestCode);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		controller.pause().stop().destroy();

		// toggle
		controller = open(R.id.item_display);
		((ToggleButton) widget(controller.get(), AppConfig.alwaysJst)).performClick();
		controller.pause().stop().destroy();

		// text dialog of the tweet header
		controller = open(R.id.item_twitter);
		widget(controller.get(), AppConfig.tweetHeader).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("[test]");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();

		// Reads the preferences file directly, so the checks below see what was written to storage
		// rather than the in-memory items.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE);
		assertEquals(6, prefs.getInt(AppConfig.ringTime.key, -1));
		assertEquals(80, prefs.getInt(AppConfig.alarmVolume.key, -1));
		assertEquals(1, prefs.getInt(AppConfig.soundSelect0.key, -1));
		assertEquals(tone.toString(), prefs.getString(AppConfig.uriKeyIntensity0.key, null));
		assertEquals(1, prefs.getInt(AppConfig.alwaysJst.key, -1));
		assertEquals("[test]", prefs.getString(AppConfig.tweetHeader.key, null));

		// A new process: the items forget their values and load them again.
		PreferenceItem[] items = { AppConfig.ringTime, AppConfig.alarmVolume, AppConfig.soundSelect0, AppConfig.uriKeyIntensity0,
				AppConfig.alwaysJst, AppConfig.tweetHeader };
		// Resetting value and textValue to their defaults, and clearing the static loaded flag by
		// reflection, forces the next read to load from SharedPreferences again.
		for (PreferenceItem item : items) {
			item.value = item.defaultValue;
			item.textValue = item.defaultText;
		}
		java.lang.reflect.Field loaded = PreferenceItem.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);

		menu = open(R.id.item_alarm).get();
		assertEquals(6, ((Spinner) widget(menu, AppConfig.ringTime)).getSelectedItemPosition());
		// The stored value is the position, 6, while getInt yields 10, so ringTime maps spinner
		// positions to other values.
		assertEquals(10, AppConfig.ringTime.getInt());
		assertEquals(80, AppConfig.alarmVolume.getLevel());
		assertEquals(1, AppConfig.getSoundSelect(0));
		assertEquals(tone.toString(), AppConfig.getQuakeUriKey(0));
		assertTrue(AppConfig.alwaysJst.isOn());
		assertEquals("[test]", AppConfig.tweetHeader.getString());
		menu = open(R.id.item_display).get();
		assertTrue(((ToggleButton) widget(menu, AppConfig.alwaysJst)).isChecked());
	}

	@Test
	public void priorityPageOffersThePurchaseWhichTheUnpaidStoreRefuses() throws Exception {
		// Registers the product the priority page asks the store about.
		store.addProduct("priority_notification", "Priority notification", "100", "Earlier push delivery");

		OptionMenu menu = open(R.id.item_priority).get();
		// priorityView is built after the store answers. This waits up to 200 rounds of idle plus
		// 50 ms, about ten seconds.
		for (int i = 0; i < 200 && menu.priorityView == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull(menu.priorityView);
		assertTrue(texts(menu).contains(RuntimeEnvironment.getApplication().getString(R.string.comment_buy_priority_notification)));

		// The buy button asks the store, which takes no payment: an error dialog, no purchase screen.
		findButton(menu.priorityView).performClick();
		String refused = null;
		// Waits the same way for any shown AlertDialog whose message ends in "(3)". That suffix is
		// how the refusal is recognized here.
		for (int i = 0; i < 200 && refused == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				CharSequence message = shown instanceof AlertDialog ? shadowOf((AlertDialog) shown).getMessage() : null;
				if (message != null && message.toString().endsWith("(3)")) {
					refused = message.toString();
				}
			}
			Thread.sleep(50);
		}
		assertNotNull(refused);
		// No activity was started for a result, so no purchase screen opened, and priority
		// delivery stays off.
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		assertFalse(AppConfig.isPriorityDelivery());
	}

	@Test
	public void alarmTestAndHistoryDeleteStartTheirServices() {
		Context ctx = RuntimeEnvironment.getApplication();
		OptionMenu menu = open(R.id.item_alarm).get();
		// rowOf matches the row by any text it contains, and findButton takes that row's first
		// Button.
		findButton(rowOf(menu, ctx.getString(R.string.alarm_sound_test))).performClick();
		Intent started = lastStartedService();
		assertEquals(EarthquakeNotificationService.class.getName(), started.getComponent().getClassName());
		// The alarm test starts EarthquakeNotificationService with eqInfoType 3. Deleting history
		// below starts EarthquakeHistoryService with eqInfoType 4.
		assertEquals(3, started.getByteExtra("eqInfoType", (byte) 0));

		menu = open(R.id.item_display).get();
		findButton(rowOf(menu, ctx.getString(R.string.delete_history))).performClick();
		started = lastStartedService();
		assertEquals(EarthquakeHistoryService.class.getName(), started.getComponent().getClassName());
		assertEquals(4, started.getByteExtra("eqInfoType", (byte) 0));
	}

	/** Runs the main looper until done holds, for at most twenty seconds. */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms make up the twenty seconds. The last idle runs anything posted by
		// the work that made done true before the final assertion.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void pushRegistrationIsRenewedUpdatedAndShownFromTheRegistry() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppState.debugMode = false;
		java.lang.reflect.Field instance = PushRegistrationManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // a new process: registered on the device and the registry, not yet in this run
		// Saves an old registration id with this build's versionCode in the GCM storage prefs. The
		// registry holds that id with no fields yet.
		ctx.getSharedPreferences(ctx.getPackageName() + ".GCM_Storage", Context.MODE_PRIVATE).edit().putString("registrationId", "old-id")
				.putInt("appVersion", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode).commit();
		server.devices.put("old-id", new java.util.HashMap<String, Object>());

		// not registered in this run yet: a threshold change sends nothing
		OptionMenu menu = open(R.id.item_notification).get();
		select((Spinner) widget(menu, AppConfig.notificationCondition), 4);
		shadowOf(Looper.getMainLooper()).idle();
		// The empty field map shows that the threshold change sent nothing.
		assertTrue(server.devices.get("old-id").isEmpty());

		// re-register: the old id is removed, a new one registered with the threshold
		menu = open(R.id.item_operation).get();
		findButton(rowOf(menu, ctx.getString(R.string.regist_to_notification_server))).performClick();
		// Re-registering must both delete old-id and leave exactly one device.
		await(() -> !server.devices.containsKey("old-id") && server.devices.size() == 1);
		final String newId = PushRegistrationManager.getInstance().getRegistrationId(ctx);
		assertTrue(server.devices.containsKey(newId));
		// The new record's pga equals the condition value chosen earlier at spinner position 4.
		assertEquals(AppConfig.notificationCondition.getConditionValue(), server.devices.get(newId).get("pga"));

		// registered: a threshold change reaches the registry
		menu = open(R.id.item_notification).get();
		select((Spinner) widget(menu, AppConfig.notificationCondition), 1);
		// Read after selecting position 1, so pga is the value that must now reach the registry.
		final int pga = AppConfig.notificationCondition.getConditionValue();
		await(() -> Integer.valueOf(pga).equals(server.devices.get(newId).get("pga")));

		// registration info from the registry, and its copy
		menu = open(R.id.item_operation).get();
		findButton(rowOf(menu, ctx.getString(R.string.confirm_entry_in_notification_server))).performClick();
		// Waits until the info dialog shows the new regid. Its message is a list of key=value
		// pairs, including registered and pga.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("regid=" + newId));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(info).getMessage().toString();
		assertTrue(shown, shown.contains("registered=true") && shown.contains("pga=" + pga));
		// The positive button copies the whole message to the clipboard.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The stand-in servers with an empty scenario (quiet stations, no EEW), as the app's hosts. */
	static StandInServer standIn() throws java.io.IOException {
		// An empty temporary scenario file, deleted when the JVM exits, gives quiet stations and
		// no EEW.
		File scenario = File.createTempFile("scenario", ".txt");
		scenario.deleteOnExit();
		StandInServer server = new StandInServer(scenario).start();
		server.useAsProxy();
		return server;
	}

	static void stop(StandInServer server) {
		// Clears the http.proxyHost and http.proxyPort system properties, undoing useAsProxy
		// before the server goes down.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Test
	public void replayStartsAtThePickedTimeInJapanTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// New York as the default zone, with alwaysJst on, checks that the picked date and time
		// are read as Japan time rather than device time.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			AppState.debugMode = false;
			AppConfig.init(RuntimeEnvironment.getApplication());
			AppConfig.alwaysJst.setValue(1);
			OptionMenu.calendar = null;
			EewClock.resetToNow();
			// Supplies the tertiary source and a primary offset of 500, which the expected event
			// time subtracts.
			PlaybackMode.listener = new TimeSyncManager() {
				@Override
				public EewSource getSource() {
					return EewSource.getTertiary();
				}
				@Override
				public int getPrimaryOffset() {
					return 500;
				}
			};
			// The target is one hour ago in Japan time with seconds and milliseconds zeroed,
			// because the pickers set only date, hour and minute.
			Calendar jst = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			jst.add(Calendar.HOUR_OF_DAY, -1);
			jst.set(Calendar.SECOND, 0);
			jst.set(Calendar.MILLISECOND, 0);

			OptionMenu menu = open(R.id.item_playback).get();
			// The date and time rows are reached through the parents of the views with dateViewId
			// and timeViewId.
			findButton((View) menu.findViewById(menu.dateViewId).getParent()).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(jst.get(Calendar.YEAR), jst.get(Calendar.MONTH), jst.get(Calendar.DAY_OF_MONTH));
			date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			findButton((View) menu.findViewById(menu.timeViewId).getParent()).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(jst.get(Calendar.HOUR_OF_DAY), jst.get(Calendar.MINUTE));
			time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
			findButton(rowOf(menu, menu.getString(R.string.replay_from_above_time))).performClick();
			// Pressing replay finishes the activity.
			assertTrue(menu.isFinishing());

			// the service's next tick takes the target: the clock then runs from the picked time
			assertNull(PlaybackMode.consumePlaybackTarget());
			// A null from consumePlaybackTarget shows the target was already taken, and syncState
			// is 2, the value the next test uses for replaying.
			assertEquals(2, EewClock.syncState.get());
			// Expected event time is the picked moment minus 2000 and minus the 500 offset, within
			// 999 ms. For example, a target of 12:00:00.000 JST expects 11:59:57.500.
			assertEquals(jst.getTimeInMillis() - 2000 - 500, EewClock.eventTime.get(), 999);
		} finally {
			TimeZone.setDefault(zone);
			AppConfig.alwaysJst.setValue(0);
			EewClock.resetToNow();
			PlaybackMode.listener = null;
		}
	}

	@Test
	public void serverTimeAdjustRestartsTheSyncOnlyWhenNotReplaying() {
		final List<String> calls = new ArrayList<String>();
		// Records the seekTo and resume calls in order; all other methods stay as inherited.
		PlaybackMode.listener = new TimeSyncManager() {
			@Override
			public void seekTo(long nowMs) {
				calls.add("seekTo " + nowMs);
			}
			@Override
			public void resume() {
				calls.add("resume");
			}
		};
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			EewClock.syncState.set(2); // replaying
			OptionMenu menu = open(R.id.item_operation).get();
			findButton(rowOf(menu, ctx.getString(R.string.adjust_server_time))).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// While replaying, the adjust button only shows the cannot-adjust message. It calls
			// nothing on the listener and keeps the menu open.
			assertEquals(ctx.getString(R.string.cannot_adjust_when_replay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertTrue(calls.isEmpty());
			assertFalse(menu.isFinishing());

			EewClock.resetToNow();
			findButton(rowOf(menu, ctx.getString(R.string.adjust_server_time))).performClick();
			// After resetToNow the same button calls seekTo(0) and then resume, in that order, and
			// finishes the activity.
			assertEquals(java.util.Arrays.asList("seekTo 0", "resume"), calls);
			assertTrue(menu.isFinishing());
		} finally {
			EewClock.resetToNow();
			PlaybackMode.listener = null;
		}
	}

	@Test
	public void statusBarIconToggleShowsAndRemovesTheNotification() {
		// A Japanese device: the service's MapData.initialize then leaves the shared prefecture names as they are.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			AppState.debugMode = false;
			AppConfig.init(ctx);
			// Starting from 0 makes the first click turn the icon on and the second turn it off.
			AppConfig.alwaysIconOnBar.setValue(0);
			NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			OptionMenu menu = open(R.id.item_display).get();
			ToggleButton toggle = (ToggleButton) widget(menu, AppConfig.alwaysIconOnBar);
			// The first click must start the service with type 7 and the second with type 8.
			// Notification 33 exists only after type 7.
			for (int type : new int[] { 7, 8 }) {
				toggle.performClick();
				Intent started = lastStartedService();
				assertEquals(type, started.getByteExtra("eqInfoType", (byte) 0));
				// Robolectric records started services without running them, so the service is
				// built from the captured intent and given one command.
				Robolectric.buildService(EarthquakeNotificationService.class, started).create().startCommand(0, 1).destroy();
				assertEquals(type == 7, shadowOf(notifications).getNotification(33) != null);
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	private static Intent lastStartedService() {
		// The shadow's list holds every service start of the run, so the last entry belongs to the
		// click just made. An empty list would throw.
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	private static View rowOf(Activity menu, String title) {
		// Unlike widget, this matches a row when any text anywhere inside it equals title.
		for (View row : rows(menu)) {
			if (texts(row, new ArrayList<String>()).contains(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Depth-first search that returns the first Button found, or null. ToggleButton extends
	 * Button, so a toggle that comes first is returned as well.
	 */
	private static Button findButton(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) view).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
