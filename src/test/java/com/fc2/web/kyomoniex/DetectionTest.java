/*
 * Each test writes a scenario file for StandInServer and stores settings straight into the app's
 * preferences. It then boots the app with a boot-completed broadcast and builds the KmexService it
 * started. run() advances the main looper in real time, collecting notification intents and the
 * controller's detection boxes. Tests reach private state by reflection to age queued detections
 * or move a deadline back, and then check which event types arrived and which prefectures they
 * name. tearDown stops the service and the StandInServer, clears the proxy properties and resets
 * debugMode.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.CountTable;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.fc2.web.kyomoniex.quake.SlotStats;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 3, 4 and 6: KmexService, started at boot in resident mode, polls the monitoring stand-in
 * (stubs/servers) once a second and turns what its detectors find into intents for
 * EarthquakeNotificationService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectionTest {
	/**
	 * Name of the shared preferences file the app reads its settings from.
	 */
	private static final String PREFS = "com.fc2.web.kyomoniex.KyoshinMonitorEx.4";
	// 仙台 (38.268N 140.870E) lies on board pixel (249,196), さいたま on (224,255).
	private static final int[] SENDAI = {249, 196}, SAITAMA = {224, 255};

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private ServiceController<KmexService> service;
	/** Intents for EarthquakeNotificationService, in order. */
	private final List<Intent> events = new ArrayList<Intent>();
	/** Detection boxes seen on the controller: {left, top, right, bottom, colour}. */
	private final List<int[]> boxes = new ArrayList<int[]>();

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AppState.debugMode = false;
	}

	/** Starts the stand-in with the scenario, then boots the app in resident mode on the type-3 server. */
	private void boot(String scenario, boolean borehole) throws Exception {
		boot(scenario, borehole, 1);
	}

	private void boot(String scenario, boolean borehole, int sensitivity) throws Exception {
		File file = File.createTempFile("scenario", ".txt");
		file.deleteOnExit();
		// The scenario is written as UTF-8 to a temporary file deleted on exit.
		Files.write(file.toPath(), scenario.getBytes(StandardCharsets.UTF_8));
		server = new StandInServer(file).start();
		server.useAsProxy();
		// The offset last found for server 3 is 0 and the saved average agrees: the time search is skipped.
		app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putInt("\u5e38\u99d0\u30e2\u30fc\u30c9", 1)
			.putInt("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 1)
			.putInt(app.getString(R.string.server_connect), 3)
			.putInt(app.getString(R.string.bhole_acc_notification), borehole ? 1 : 0)
			.putInt(app.getString(R.string.detection_sensitivity), sensitivity)
			.putInt("KmexService.LastTimeAdjustSum.Server3", 0)
			.putInt("KmexService.LastTimeAdjustCount.Server3", 1)
			.putInt("KmexService.LastDoTimeAdjustResult.Server3", 0).commit();
		// A new process reads the settings afresh.
		Field loaded = PreferenceItem.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// Clears the static loaded flag so PreferenceItem reads the preferences just written
		// instead of keeping values from an earlier test.
		loaded.setBoolean(null, false);
		// Nor has it learnt a quiet map yet: an earlier test's scenario draws its stations in other sizes.
		SlotStats.scoreTotals = new CountTable();
		SlotStats.absDiffTotals = new CountTable();
		SlotStats.slotTotals = new int[4];
		SlotStats.slot = 0;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the boot receiver, whose started service is then taken and built by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(KmexService.class, start).create().startCommand(0, 1);
	}

	private void run(double seconds) throws Exception {
		run(seconds, 0);
	}

	/**
	 * Runs the looper for the given seconds, or until an intent of type until comes, collecting
	 * notification intents and detection boxes.
	 */
	private void run(double seconds, int until) throws Exception {
		// The deadline is in wall-clock time, since the StandInServer and the service's threads
		// run in real time.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		Object controller = service.get().eventHandler;
		// An until of 0 means run for the full time; otherwise the loop ends once an event of that
		// type has arrived.
		while (System.currentTimeMillis() < end && (until == 0 || events(until).isEmpty())) {
			// 50 ms of looper time, then 50 ms of real sleep, so that both main-thread work and
			// background threads advance.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (EarthquakeNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
					events.add(intent);
				}
			}
			// regionEntries is read while holding the controller's lock.
			synchronized (controller) {
				for (Object box : (List<?>) field(controller, "regionEntries")) {
					Rect r = ((ScreenRect) box).bounds;
					boxes.add(new int[] {r.left, r.top, r.right, r.bottom, ((ScreenRect) box).color});
				}
			}
			Thread.sleep(50);
		}
	}

	private List<Object> events(int type) {
		List<Object> found = new ArrayList<Object>();
		for (Intent intent : events) {
			// Intents without the extra read as 0, so they never match a real type.
			if (intent.getByteExtra("eqInfoType", (byte) 0) == type) {
				found.add(intent.getSerializableExtra("earthquakeInfo"));
			}
		}
		return found;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass is
		// not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The prefecture index of the station the locator gives a board pixel. */
	private static int prefecture(int[] pixel) throws Exception {
		Object key = MapData.findLocation(pixel[0], pixel[1], false);
		java.lang.reflect.Method index = key.getClass().getDeclaredMethod("getGridIndex");
		index.setAccessible(true);
		return (Integer) index.invoke(key);
	}

	/** Whether a box of the colour covered the pixel. */
	private boolean boxed(int[] pixel, int colour) {
		for (int[] b : boxes) {
			// Boxes are half-open: left and top are inclusive, right and bottom exclusive. A box
			// {240,190,260,200} covers (249,196) but not (260,196).
			if (b[4] == colour && b[0] <= pixel[0] && pixel[0] < b[2] && b[1] <= pixel[1] && pixel[1] < b[3]) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void shakingInOneRegionRaisesPgaAlertThenIntensityReport() throws Exception {
		// Each row gives a time in seconds, latitude, longitude and a level; here every row uses
		// Sendai's coordinates.
		boot("speed=0\nblob=3\n"
				+ "0,38.268,140.870,-1.3\n6,38.268,140.870,-1.3\n6,38.268,140.870,2.6\n9,38.268,140.870,2.6\n30,38.268,140.870,0.5\n", false);
		run(13);
		int miyagi = prefecture(SENDAI), saitama = prefecture(SAITAMA);
		// Type 1 events carry a QuakeAlert.
		List<Object> warnings = events(1);
		assertFalse("no PGA alert", warnings.isEmpty());
		QuakeAlert alert = (QuakeAlert) warnings.get(0);
		assertTrue(alert.stationIndices.contains(miyagi));
		assertFalse(alert.stationIndices.contains(saitama));
		// Areas at 30 gal or more get red boxes.
		assertTrue(boxed(SENDAI, 0xFFFF0000));
		assertFalse(boxed(SAITAMA, 0xFFFF0000));
		// The intensity report must not come before its delay has passed.
		assertTrue(events(2).isEmpty());

		// The report is due 31 s after a detection frame was received: age the tracker's queue by that much.
		Object tracker = field(PlaybackMode.listener, "monitorState");
		List<?> pending = (List<?>) field(tracker, "pendingDetections");
		// The list is shared with the running service, so receive times are changed under its
		// lock.
		synchronized (pending) {
			for (Object quake : pending) {
				Field received = quake.getClass().getDeclaredField("receiveTime");
				received.setAccessible(true);
				// Moves every queued detection's receive time 31 s into the past, so the report
				// falls due at once.
				received.setLong(quake, received.getLong(quake) - 31000);
			}
		}
		// Runs up to 12 s, stopping as soon as a type-2 report arrives.
		run(12, 2);
		List<Object> reports = events(2);
		assertFalse("no intensity report", reports.isEmpty());
		QuakeReport report = (QuakeReport) reports.get(0);
		assertTrue("Miyagi " + report.pointLevels[miyagi], report.pointLevels[miyagi] >= 4);
		assertTrue(report.pointLevels[saitama] < report.pointLevels[miyagi]);
		// The report's overall intensity must equal Miyagi's level.
		assertEquals(report.intensity, report.pointLevels[miyagi]);
	}

	@Test
	public void loneRedPixelIsSinglePointFalseAlarm() throws Exception {
		// At normal sensitivity the station at 旭川 reads 2.5 (about 300 gal) while every other stays quiet:
		// a 3x3 blob, one sample of its map area. After 3 s of it the tracker judges it a single-point false alarm.
		boot("speed=0\nblob=1\nfalloff=0.2\n0,43.771,142.365,-1.3\n4.95,43.771,142.365,-1.3\n5,43.771,142.365,2.5\n30,43.771,142.365,2.5\n", false, 0);
		run(11);
		assertTrue(events(1).isEmpty());
		// The false alarm arrives as exactly one type-11 event, the type that carries a
		// CancelQuakeAlert in the notification tests, with neither an alert nor a report.
		assertEquals(1, events(11).size());
		assertTrue(events(2).isEmpty());
	}

	@Test
	public void boreholeShakingReachesHoleDetectorReport() throws Exception {
		// Weak shaking at 松本 (KiK-net, borehole sensor): about 0.25 gal, too weak for the surface detector.
		// It comes in three bursts, so that one follows the moved deadline however long the start takes.
		boot("speed=0\nborehole=0\nfalloff=10\n0,36.238,137.972,-1.3\n7.95,36.238,137.972,-1.3\n8,36.238,137.972,-0.6\n12,36.238,137.972,-0.6\n12.05,36.238,137.972,-1.3\n19.95,36.238,137.972,-1.3\n20,36.238,137.972,-0.6\n24,36.238,137.972,-0.6\n24.05,36.238,137.972,-1.3\n31.95,36.238,137.972,-1.3\n32,36.238,137.972,-0.6\n36,36.238,137.972,-0.6\n36.05,36.238,137.972,-1.3\n", true);
		Object task = null;
		// Polls in 0.1 s steps, at most 40 times, until the tracker has made its borehole task.
		for (int i = 0; i < 40 && task == null; i++) {
			run(0.1);
			task = field(PlaybackMode.listener, "boreholeTask");
		}
		assertNotNull(task);
		// The borehole task fires only 30 min after it was made: move its deadline back instead of waiting.
		Field deadline = task.getClass().getDeclaredField("deadline");
		deadline.setAccessible(true);
		// 1800000 ms is the 30 minutes the task would otherwise wait.
		deadline.setLong(task, deadline.getLong(task) - 1800000L);
		// Runs up to 40 s, stopping once a type-13 event arrives.
		run(40, 13);
		assertTrue(events(1).isEmpty());
		List<Object> reports = events(13);
		assertEquals(1, reports.size());
		HoleDetector report = (HoleDetector) reports.get(0);
		// Matsumoto's coordinates in degrees times 65536, converted to a board pixel for the
		// prefecture lookup.
		FixedPoint matsumoto = new Coordinate((int) (36.238 * 65536), (int) (137.972 * 65536)).toBoardPosition();
		assertTrue(report.isActive(prefecture(new int[] {matsumoto.rawX, matsumoto.rawY})));
		assertFalse(report.isActive(prefecture(SENDAI)));
	}
}
