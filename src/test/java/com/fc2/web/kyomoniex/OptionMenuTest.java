package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import java.util.ArrayList;
import java.util.List;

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

	private final UnpaidBillingService store = new UnpaidBillingService();

	/** The Play Store's billing service, as the system would bind it. */
	@Before
	public void bindUnpaidStore() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	private static ActivityController<OptionMenu> open(int itemId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionMenu.class);
		intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", itemId);
		return Robolectric.buildActivity(OptionMenu.class, intent).setup();
	}

	private static List<View> rows(Activity menu) {
		ViewGroup list = (ViewGroup) menu.findViewById(R.id.OptionMenu);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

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
	private static View widget(Activity menu, PreferenceItem item) {
		for (View row : rows(menu)) {
			if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(item.getTitle())) {
				return ((ViewGroup) row).getChildAt(1);
			}
		}
		throw new AssertionError("no row " + item.getTitle());
	}

	private static void select(Spinner spinner, int position) {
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
		for (int i = 0; i < ids.length; i++) {
			ActivityController<OptionMenu> controller = open(ids[i]);
			List<String> texts = texts(controller.get());
			for (String title : shown[i]) {
				assertTrue(title + " on page " + i + ": " + texts, texts.contains(title));
			}
			controller.pause().stop().destroy();
		}
		// The privacy policy is a dialog, not a page.
		OptionMenu menu = open(R.id.item_privacy_policy).get();
		assertTrue(rows(menu).isEmpty());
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
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(80);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// ringtone picker: choosing "ringtone" for intensity 0 asks the picker with request code 2
		select((Spinner) widget(menu, AppConfig.soundSelect0), 1);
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
		for (PreferenceItem item : items) {
			item.value = item.defaultValue;
			item.textValue = item.defaultText;
		}
		java.lang.reflect.Field loaded = PreferenceItem.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);

		menu = open(R.id.item_alarm).get();
		assertEquals(6, ((Spinner) widget(menu, AppConfig.ringTime)).getSelectedItemPosition());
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
		store.addProduct("priority_notification", "Priority notification", "100", "Earlier push delivery");

		OptionMenu menu = open(R.id.item_priority).get();
		for (int i = 0; i < 200 && menu.priorityView == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull(menu.priorityView);
		assertTrue(texts(menu).contains(RuntimeEnvironment.getApplication().getString(R.string.comment_buy_priority_notification)));

		// The buy button asks the store, which takes no payment: an error dialog, no purchase screen.
		findButton(menu.priorityView).performClick();
		String refused = null;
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
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		assertFalse(AppConfig.isPriorityDelivery());
	}

	@Test
	public void alarmTestAndHistoryDeleteStartTheirServices() {
		Context ctx = RuntimeEnvironment.getApplication();
		OptionMenu menu = open(R.id.item_alarm).get();
		findButton(rowOf(menu, ctx.getString(R.string.alarm_sound_test))).performClick();
		Intent started = lastStartedService();
		assertEquals(EarthquakeNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getByteExtra("eqInfoType", (byte) 0));

		menu = open(R.id.item_display).get();
		findButton(rowOf(menu, ctx.getString(R.string.delete_history))).performClick();
		started = lastStartedService();
		assertEquals(EarthquakeHistoryService.class.getName(), started.getComponent().getClassName());
		assertEquals(4, started.getByteExtra("eqInfoType", (byte) 0));
	}

	private static Intent lastStartedService() {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	private static View rowOf(Activity menu, String title) {
		for (View row : rows(menu)) {
			if (texts(row, new ArrayList<String>()).contains(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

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
