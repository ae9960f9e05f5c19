/*
 * Each test starts EarthquakeNotificationService with one event intent, takes the service it
 * started and runs that AlarmSoundService in 500 ms looper steps. Shadow media players reveal
 * playback. Each new text-to-speech engine is initialised by hand so that what it speaks can be
 * captured. play() sets played and spoken, and tests clear them before each run they check. setUp
 * turns voice and borehole alarms on and selects the default sound. It sets notificationArea to 0,
 * whereas the location test sets 1.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Job 29: an event intent to EarthquakeNotificationService posts notification 33 and starts
 * AlarmSoundService, which plays the alarm (or the chosen ringtone) and speaks the event's text.
 * The test does the system's part: it builds each started service and runs the TTS engine's onInit.
 */
@RunWith(RobolectricTestRunner.class)
public class EarthquakeNotificationServiceTest {
	private Application app;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private boolean played;
	private String spoken;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every media source reports 1000 ms of sound with no preparation delay, so players can
		// start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player created, so play() can look for one that started.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Makes US English available to the engine.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		AppState.debugMode = false;
		AppConfig.init(app);
		AppConfig.voiceNotification.setValue(1);
		AppConfig.bholeAccNotification.setValue(1);
		AppConfig.bholeAccAlarmOn.setValue(1);
		AppConfig.soundSelect0.setValue(0);
		AppConfig.notificationArea.setValue(0);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private Intent event(int type, Serializable info) {
		return new Intent(app, EarthquakeNotificationService.class)
			.putExtra("eqInfoType", (byte) type).putExtra("earthquakeInfo", info);
	}

	/** Starts the notification service with the event and returns what it started, or null. */
	private Intent notifyEvent(Intent intent) {
		// Runs create, startCommand and destroy in turn. It returns the service the notification
		// service started, or null when it started none.
		Robolectric.buildService(EarthquakeNotificationService.class, intent).create().startCommand(0, 1).destroy();
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the started AlarmSoundService through its 500 ms ticks until it stops itself. */
	private void play(Intent started) {
		assertEquals(AlarmSoundService.class.getName(), started.getComponent().getClassName());
		// Any engine left from an earlier run is remembered so that its speech is not counted.
		TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
		AlarmSoundService alarm = Robolectric.buildService(AlarmSoundService.class, started).create().get();
		alarm.onStartCommand(started, 0, 1);
		TextToSpeech inited = null;
		// At most 60 ticks of 500 ms, 30 s of looper time, for the service to stop itself.
		for (int i = 0; i < 60 && !shadowOf(alarm).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			for (MediaPlayer p : players) {
				// played latches to true once any player has been seen in STARTED.
				if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) played = true;
			}
			// An engine made in this run gets its onInit, and only its speech counts.
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if (tts != null && tts != before && tts != inited) {
				inited = tts;
				// onInit is fired by hand with SUCCESS, once per new engine.
				shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			}
			// Keeps the latest non-null text from the engine made in this run.
			if (tts != null && tts == inited && shadowOf(tts).getLastSpokenText() != null) spoken = shadowOf(tts).getLastSpokenText();
		}
		assertTrue(shadowOf(alarm).isStoppedBySelf());
	}

	private void assertNotified() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 33 is the notification id the service posts under.
		assertNotNull(shadowOf(nm).getNotification(33));
	}

	@Test
	public void eachEventTypeNotifiesPlaysAndSpeaks() {
		long t = now();
		Serializable[] infos = {
			QuakeAlert.parseAlert("" + (t - 2000), "" + t, "131072", "true", "[13]", null, null, null, null),
			EewInfo.fromFields("" + (t - 1000), "" + t, "131072", "true", "[13]", "1", "" + 35 * 65536,
				"" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5"),
			HoleDetector.parse("" + t, "0000000000000300", null, null),
		};
		// Type bytes paired by index with infos: 1 for the alert, 12 for the EEW, 13 for the
		// borehole detection.
		int[] types = {1, 12, 13};
		for (int i = 0; i < types.length; i++) {
			played = false;
			spoken = null;
			// Each type must post the notification, start a player and speak something.
			play(notifyEvent(event(types[i], infos[i])));
			assertNotified();
			assertTrue("type " + types[i] + " plays the alarm", played);
			assertNotNull("type " + types[i] + " speaks", spoken);
		}
		// An intensity report of the event just alarmed speaks only.
		QuakeReport report = QuakeReport.fromStrings("" + (t - 1000), "" + t, "131072", "4", "true", "8192",
			"0000000000000400", null, null, null, null);
		spoken = null;
		// Only the spoken text is checked here, which must be the report's area summary.
		play(notifyEvent(event(2, report)));
		assertNotified();
		assertEquals(report.getAreaSummary(), spoken);
		// A cancel of a targeted alert speaks its cancel text.
		CancelQuakeAlert cancel = CancelQuakeAlert.fromStrings("" + (t - 1000), "" + t, "131072", "[13]", null, null);
		spoken = null;
		play(notifyEvent(event(11, cancel)));
		assertNotified();
		assertEquals(cancel.getFullText(), spoken);
	}

	@Test
	public void anAlarmWithoutVoiceGivesBackFocusAndVolume() {
		AppConfig.voiceNotification.setValue(0);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Both volumes are set to 1 beforehand so that a change made during the alarm would show
		// afterwards.
		am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
		play(notifyEvent(event(13, HoleDetector.parse("" + now(), "0000000000000300", null, null))));
		assertTrue(played);
		// With voice off, the alarm must still give up audio focus when it finishes.
		assertNotNull(shadowOf(am).getLastAbandonedAudioFocusListener());
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void soundTestPlaysTheChosenRingtoneAndSpeaks() {
		// The engine has the language with its country, so setLanguage answers above 0.
		ShadowTextToSpeech.reset();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		AppConfig.soundSelect0.setValue(1);
		AppConfig.uriKeyIntensity0.setTextValue("content://media/internal/audio/media/7");
		// Type 3 with no earthquakeInfo extra is the sound test.
		play(notifyEvent(new Intent(app, EarthquakeNotificationService.class).putExtra("eqInfoType", (byte) 3)));
		assertTrue(played);
		// The spoken text must begin with the expected-intensity string.
		assertTrue(spoken.startsWith(app.getString(R.string.expected_intensity)));
	}

	@Test
	public void aLocationAreaTargetsByTheDeviceEachTimeAndStopsWithTheService() {
		AppConfig.notificationArea.setValue(1);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35);
		here.setLongitude(139);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// An EEW with no station listed reaches the device only through its location.
		for (int i = 0; i < 2; i++) {
			// The two runs carry report times 60 s apart, so they are separate reports.
			long t = now() + i * 60000;
			// The station list "[]" is empty, and the location is set to the epicentre's 35, 139.
			assertNotNull("start " + i, notifyEvent(event(12, EewInfo.fromFields("" + (t - 1000), "" + t, "131072", "true",
				"[]", "1", "" + 35 * 65536, "" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5"))));
			// Once the service is destroyed, no location listener may remain registered.
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		}
	}

	@Test
	public void repeatedEewOfTheSameLevelSoundsOnce() {
		long t = now();
		// Both EEWs share the origin time, position and level; the second has a later time,
		// "false" in the fourth field and serial 2.
		EewInfo first = EewInfo.fromFields("" + (t - 1000), "" + t, "131072", "true", "[13]", "1", "" + 35 * 65536,
			"" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5");
		EewInfo second = EewInfo.fromFields("" + (t - 1000), "" + (t + 1000), "131072", "false", "[13]", "2", "" + 35 * 65536,
			"" + 139 * 65536, "Tokyo", "10km", "5.0", "5", "5");
		assertNotNull(notifyEvent(event(12, first)));
		// A new service instance restores the marks from the preferences.
		assertNull(notifyEvent(event(12, second)));
	}
}
