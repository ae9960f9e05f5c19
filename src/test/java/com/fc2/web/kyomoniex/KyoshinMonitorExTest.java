/*
 * Launches KyoshinMonitorEx against StandInServer, which runs the example scenario plus lines each
 * test adds. The test builds KmexService and EarthquakeHistoryService itself and registers their
 * binders so the screen's bindService receives them. Tests then turn the main looper in real time
 * with waitFor while background fetches run. They read screen state, often through reflection into
 * private fields, to check the map, time line, labels, wave graph, menus, ads and window flags.
 * stop() tears down the screen, then the services, the static EewHub listeners, and finally the
 * server and proxy properties.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.fc2.web.kyomoniex.quake.Earthquake;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen, launched as Start.java launches it: the stand-in servers behind the JVM's proxy
 * settings, and the system's part for the services the screen binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
public class KyoshinMonitorExTest {
	private StandInServer server;
	/**
	 * Every service built by bindable is kept here so stop() can destroy it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	private ActivityController<KyoshinMonitorEx> controller;

	/** Starts the stand-in servers with the example scenario and the extra lines, and the services, then the screen. */
	private KyoshinMonitorEx launch(String... extraLines) throws Exception {
		// The example scenario is read relative to the working directory, and each extra line is
		// appended after its last line.
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("stubs/servers/example-scenario.txt").toPath(), StandardCharsets.UTF_8));
		for (String line : extraLines) {
			lines.add(line);
		}
		File scenario = File.createTempFile("scenario", ".txt");
		scenario.deleteOnExit();
		Files.write(scenario.toPath(), lines, StandardCharsets.UTF_8);
		server = new StandInServer(scenario).start();
		server.useAsProxy();
		// Both services become bindable before the screen is built, so any bind made during
		// setup() already finds them.
		bindable(KmexService.class);
		bindable(EarthquakeHistoryService.class);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), KyoshinMonitorEx.class.getName());
		controller = Robolectric.buildActivity(KyoshinMonitorEx.class, launch).setup();
		return controller.get();
	}

	/**
	 * Builds and creates the service with the same intent it registers, so bindService with an
	 * equal intent returns that instance's binder.
	 */
	private void bindable(Class<? extends android.app.Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		ServiceController<? extends android.app.Service> service = Robolectric.buildService(type, intent).create();
		services.add(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.get().onBind(intent));
	}

	@After
	public void stop() {
		// The screen is destroyed only if it is not already destroyed.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		// The destroyed service stays the pipeline's listener otherwise, with this test's time sync results.
		EewHub.setStatusListener(null);
		EewHub.setEventListener(null);
		EewHub.setSourceListener(null);
		// server is null when launch never ran or failed before starting it.
		if (server != null) {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Runs the main looper in real time until the condition holds. */
	private static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("no " + what + " within " + seconds + " s", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	/** Seconds the time line shows behind now, as the app formats it; -1 when it shows none. */
	private static int shownAge(KyoshinMonitorEx monitor) {
		String title = monitor.currentTitle;
		long now = System.currentTimeMillis();
		for (int age = -2; age < 600; age++) {
			if (title.equals(monitor.getString(R.string.app_name) + " " + EewClock.formatDateHms(now - age * 1000L))) {
				return age;
			}
		}
		return -1;
	}

	/**
	 * A down and an up at the same point, 50 ms apart; idling afterwards runs any click handling
	 * that was posted.
	 */
	private static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Index of the first item whose toString equals the text.
	 */
	private static int position(ListAdapter items, String text) {
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	/** Job 1 and the licence refusal (14): the stand-in's frames on the map, the status and a live time line. */
	@Test
	public void launchShowsLiveMapWithStatusAndTimeBehindRefusedLicence() throws Exception {
		final KyoshinMonitorEx monitor = launch();
		// The latest dialog after launch must be the licence refusal, showing and titled with the
		// app's name.
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(monitor.getString(R.string.app_name), shadowOf(refusal).getTitle().toString());
		assertTrue(refusal.isShowing());

		final SeismicStation station = availableStation();
		// The stand-in's frame, with the station's opaque square, shows on the map over the base map,
		// under a time line that is live.
		waitFor("station of the frame on the map and a live time", 60, () -> {
			Bitmap frame = monitor.lastWaveBitmap;
			BitmapDrawable shown = (BitmapDrawable) monitor.acMapView.getDrawable();
			// The station's grid coordinates index both the frame bitmap and the shown bitmap
			// directly.
			int x = station.getGridX(), y = station.getGridY();
			// An opaque station pixel in the frame that equals the shown bitmap's pixel means the
			// frame was drawn over the base map, not just decoded.
			return frame != null && shown != null && Color.alpha(frame.getPixel(x, y)) == 255
					&& shown.getBitmap().getPixel(x, y) == frame.getPixel(x, y) && shownAge(monitor) >= 0 && shownAge(monitor) < 10;
		});
		assertNotNull(monitor.monitorController);
		assertTrue(monitor.statusView.getText().length() > 0);
		assertEquals(monitor.statusText, monitor.statusView.getText().toString());
	}

	/** Job 14: behind the licence (the allow path, called by the test) the push registration reaches the registry. */
	@Test
	public void allowedLicenceSyncsPushRegistration() throws Exception {
		KyoshinMonitorEx monitor = launch();
		ShadowLooper.idleMainLooper();
		// No device is registered before the licence callback runs; registration must follow that
		// call.
		assertTrue(server.devices.isEmpty());
		new LicenseCallback(monitor).a(0);
		waitFor("registration in the registry", 30, () -> !server.devices.isEmpty());
	}

	/** Job 9 and 10: touching the map near a station offers it; choosing it adds it to the wave graph. */
	@Test
	public void touchingMapNearStationAddsItToWaveGraph() throws Exception {
		final KyoshinMonitorEx monitor = launch();
		// availableStation scans the loaded points, so the list must be loaded first.
		waitFor("station list", 30, () -> ObservationPointData.getInstance().isLoaded());
		SeismicStation station = availableStation();
		View map = monitor.acMapView;
		// The map is a 352 by 400 grid scaled to the view, and the touch lands mid-cell: grid x
		// 100 on a 704 px wide view gives 100.5 * 704 / 352 = 201 px.
		touch(map, (station.getGridX() + 0.5f) * map.getWidth() / 352, (station.getGridY() + 0.5f) * map.getHeight() / 400);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With more than one region group, a first dialog picks the group by the station's primary
		// name, and a second then lists stations by full name.
		if (monitor.regionGroups.size() > 1) {
			shadowOf(dialog).clickOnItem(position(dialog.getListView().getAdapter(), station.getPrimaryName()));
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		shadowOf(dialog).clickOnItem(position(dialog.getListView().getAdapter(), station.getFullName()));
		assertEquals(1, monitor.waveGraph.points.size());
		assertEquals(station.getIndex(), monitor.waveGraph.points.getPointId(0));
		// its row highlighted while the graph has no surface: a frame draws nothing and throws nothing
		monitor.waveGraph.setSurface(null);
		monitor.waveGraph.setHighlightRow(0);
		monitor.waveGraph.onFrame(null);
	}

	/** Job 10 on a screen made again (a rotation): after the second point is dragged onto the first, each row's curve is its label's station. */
	@Test
	public void recreatedScreenDrawsSwappedPointsInTheirRows() throws Exception {
		KyoshinMonitorEx first = launch();
		waitFor("station list", 30, () -> ObservationPointData.getInstance().isLoaded());
		ObservationPointData data = ObservationPointData.getInstance();
		// b is the next index after a whose station is available and has a positive grid x.
		final int a = availableStation().getIndex();
		int next = a + 1;
		while (!data.getPoint(next).isAvailable() || data.getPoint(next).getGridX() <= 0) next++;
		final int b = next;
		first.pointState.addPoint(a);
		first.pointState.addPoint(b);
		// The point list is saved so the recreated screen restores both points.
		first.pointState.save(first);
		final KyoshinMonitorEx monitor = controller.recreate().get();
		View graph = monitor.findViewById(R.id.wave_graph);
		// getRowHeight is in ScreenBuffer units, scaled here to view pixels: a row of 40 in a
		// buffer 400 high on an 800 px view is 80 px.
		float row = graph.getHeight() * monitor.waveGraph.getRowHeight() / ScreenBuffer.height;
		long t = SystemClock.uptimeMillis();
		// Down in the middle of the second row and up in the middle of the first drags b onto a's
		// place.
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, row * 1.5f, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, row / 2, 0));
		assertEquals(b, monitor.waveGraph.points.getPointId(0));
		// Reflection reaches GraphView's private history and its lastFrame, the most recent frame
		// the graph took.
		final Field history = GraphView.class.getDeclaredField("history"), last = FrameHistory.class.getDeclaredField("lastFrame");
		history.setAccessible(true);
		last.setAccessible(true);
		waitFor("curves in the rows of their labels", 30, () -> {
			try {
				WaveStateList frame = (WaveStateList) last.get(history.get(monitor.waveGraph));
				return frame != null && frame.getState(0).sourceId == b && frame.getState(1).sourceId == a;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The texts of the labels on the map, one string a label. */
	private static List<String> labels(KyoshinMonitorEx monitor) throws Exception {
		// items is private to SeismicMapRenderer and is read through reflection.
		Field items = SeismicMapRenderer.class.getDeclaredField("items");
		items.setAccessible(true);
		List<String> texts = new ArrayList<String>();
		// The texts are copied in one pass while holding the renderTask monitor; a null list gives
		// no labels.
		synchronized (monitor.renderTask) {
			List<?> shown = (List<?>) items.get(monitor.renderer);
			for (int i = 0; shown != null && i < shown.size(); i++) {
				texts.add(String.valueOf(((DisplayInfoData) shown.get(i)).layout.text));
			}
		}
		return texts;
	}

	/**
	 * Jobs 3 and 5: a newer report of an event replaces its label on the map, and a PGA alert's
	 * label leaves once the pipeline's tick detects nothing. Sendai shakes from 4 s to 12 s, long
	 * before the example's quake.
	 */
	@Test
	public void eachEventKeepsOneLabelUntilThePipelineEndsIt() throws Exception {
		// speed=0 and four Sendai rows: a resting -1.3, then 2.6 (about 398 gal), then rest again.
		final KyoshinMonitorEx monitor = launch("speed=0", "3,38.268,140.870,-1.3", "4,38.268,140.870,2.6", "12,38.268,140.870,2.6",
				"13,38.268,140.870,-1.3");
		final KyoshinMonitorController pipeline = AppState.monitorService;
		// The pipeline's private earthquake field is read while holding the pipeline's monitor.
		final Field current = KyoshinMonitorController.class.getDeclaredField("earthquake");
		current.setAccessible(true);
		waitFor("shaking detected", 10, () -> {
			synchronized (pipeline) {
				try {
					Earthquake tick = (Earthquake) current.get(pipeline);
					return tick != null && (tick.detected || tick.reported);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		});
		// All three rows share the event id EV1 and rise in magnitude, so each replaces the label
		// before it.
		String[] reports = { "0,1,EV1,2024/01/01 12:00:00,38.3,142.0,宮城県沖,40,5.0,4", "0,2,EV1,2024/01/01 12:00:00,38.3,142.0,宮城県沖,40,5.5,5弱",
				"9,3,EV1,2024/01/01 12:00:00,38.3,142.0,宮城県沖,40,6.0,5強" };
		for (String report : reports) {
			// Each row is wrapped into one full line for EewInfo.parseMap, set as the overlay and
			// redrawn before the next.
			pipeline.setOverlayLayer(EewInfo.parseMap("37,00,2024/01/01 12:00:10," + report + ",1,0"));
			pipeline.onRedraw();
		}
		List<String> shown = labels(monitor);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("M6.0"));

		long origin = System.currentTimeMillis();
		// The first alert is new at 2.0. The second, one second later and not new, raises it to
		// 163840, which is 2.5, and 10^2.5 ≈ 316 gal; it updates the same alert, so two labels
		// show in all, not three.
		pipeline.setIntensityLayer(QuakeAlert.parseAlert("" + origin, "" + origin, "131072", "true", "[13]", "249", "196", null, null));
		pipeline.onRedraw();
		pipeline.setIntensityLayer(QuakeAlert.parseAlert("" + origin, "" + (origin + 1000), "163840", "false", "[13]", "249", "196", null, null));
		pipeline.onRedraw();
		shown = labels(monitor);
		assertEquals(2, shown.size());
		assertTrue(shown.get(1), shown.get(1).contains("316gal"));
		// The alert's label must go once Sendai rests again; the EEW label stays.
		waitFor("the alert's label gone with the shaking", 20, () -> {
			try {
				return labels(monitor).size() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(labels(monitor).get(0).contains("M6.0"));
	}

	/** Job 8: the replay button moves the shown time back, the back-to-live button returns it to now. */
	@Test
	public void replayAndLiveButtonsMoveShownTime() throws Exception {
		final KyoshinMonitorEx monitor = launch();
		waitFor("live time line", 60, () -> shownAge(monitor) >= 0 && shownAge(monitor) < 10);
		touch(monitor.findViewById(R.id.button_replay), 5, 5);
		// The shown time must fall back by at least one replay step, in seconds.
		waitFor("replayed time line", 30, () -> shownAge(monitor) >= KyoshinMonitorEx.REPLAY_STEP_MILLIS / 1000);
		touch(monitor.findViewById(R.id.button_live), 5, 5);
		waitFor("live time line again", 30, () -> shownAge(monitor) >= 0 && shownAge(monitor) < 10);
	}

	/** Job 13: the options menu opens each settings page, statistics and the privacy policy; the history button its screen; exit asks first. */
	@Test
	public void menuOpensEverySettingsPageHistoryAndStatisticsAndExitAsks() throws Exception {
		KyoshinMonitorEx monitor = launch();
		// onCreateOptionsMenu fills the RoboMenu so items can be found by id.
		Menu menu = new RoboMenu(monitor);
		monitor.onCreateOptionsMenu(menu);
		int[] pages = { R.id.item_notification, R.id.item_priority, R.id.item_alarm, R.id.item_display, R.id.item_operation,
				R.id.item_twitter, R.id.item_playback, R.id.item_wave_plot };
		for (int id : pages) {
			monitor.onOptionsItemSelected(menu.findItem(id));
			// getNextStartedActivity consumes the intent, so each page is checked against its own.
			Intent page = shadowOf(monitor).getNextStartedActivity();
			assertEquals(OptionMenu.class.getName(), page.getComponent().getClassName());
			assertEquals(id, page.getIntExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", -1));
		}
		monitor.onOptionsItemSelected(menu.findItem(R.id.item_satisitcal));
		assertEquals(StaisticalAnalysisActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
		touch(monitor.findViewById(R.id.button_history), 5, 5);
		assertEquals(KyoshinHistory.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
		monitor.onOptionsItemSelected(menu.findItem(R.id.item_privacy_policy));
		assertEquals(monitor.getString(R.string.privacy_policy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		monitor.onOptionsItemSelected(menu.findItem(R.id.item_terminate));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(monitor.getString(R.string.main_confirm_exit), shadowOf(confirm).getMessage().toString());
		// The negative button must keep the screen open; only the positive button finishes it and
		// stops KmexService.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(monitor.isFinishing());
		monitor.onOptionsItemSelected(menu.findItem(R.id.item_terminate));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(monitor.isFinishing());
		assertEquals(KmexService.class.getName(), shadowOf(monitor).getNextStoppedService().getComponent().getClassName());
	}

	/** Job 15: the ad options of the ad-option file reach AppConfig and start the ads. */
	@Test
	public void adOptionsFromTheOptionFileReachAppConfig() throws Exception {
		AppConfig.init(RuntimeEnvironment.getApplication());
		// A check time of 0 makes the options due at launch.
		AppConfig.adCheckTime.setString("0"); // the options are due
		final KyoshinMonitorEx monitor = launch("ad.check_period_minutes=30", "ad.finish_ad_display_rate=7", "ad.inter_ad_display_rate=100",
				"ad.inter_ad_timer=240", "ad.inter_ad_repeat=2", "ad.priority_ad_display=1", "ad.debug_version_ad_display=1");
		waitFor("ads", 30, () -> monitor.adsEnabled);
		assertTrue(monitor.useNendAd);
		assertEquals(7, AppConfig.endAdDisplayFrequency.getValue());
		assertEquals(100, AppConfig.runningAdDisplayFrequency.getValue());
		assertEquals(240, AppConfig.runningAdDisplayTimer.getValue());
		assertEquals(2, AppConfig.runningAdRepeat.getValue());
		assertEquals(1, AppConfig.debugVersionAdDisplay.getValue());
		long due = Long.parseLong(AppConfig.adCheckTime.getTextValue()) - System.currentTimeMillis();
		// The next check is set check_period_minutes ahead: 30 * 60000 = 1800000 ms, allowing up
		// to a minute for the launch.
		assertTrue(due > 29 * 60000L && due <= 30 * 60000L);
		// AppConfig outlives the test, so the check time is reset.
		AppConfig.adCheckTime.setString("0");
	}

	/**
	 * Job 16: keep-screen-on and show-when-locked follow their settings when the screen comes back;
	 * the service releases the screen while it adjusts its time and keeps it on again after.
	 */
	@Test
	public void keepScreenOnAndShowWhenLockedFollowSettings() throws Exception {
		final KyoshinMonitorEx monitor = launch();
		waitFor("live time line", 60, () -> shownAge(monitor) >= 0 && shownAge(monitor) < 10);
		// Both flags are masked so each assert sees only these two.
		int both = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		AppConfig.keepScreenOn.setValue(1);
		AppConfig.displayWhenScreenlock.setValue(0);
		// A full pause, stop, restart and resume makes the screen apply the settings as it comes
		// back.
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, monitor.getWindow().getAttributes().flags & both);
		monitor.monitorController.pause();
		assertEquals(0, monitor.getWindow().getAttributes().flags & both);
		monitor.monitorController.resume();
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, monitor.getWindow().getAttributes().flags & both);
		AppConfig.keepScreenOn.setValue(0);
		AppConfig.displayWhenScreenlock.setValue(1);
		controller.pause().stop().restart().resume();
		assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, monitor.getWindow().getAttributes().flags & both);
	}

	/**
	 * Returns the first available station with a positive grid x; a station at grid x 0 or below
	 * is never chosen.
	 */
	private static SeismicStation availableStation() {
		ObservationPointData data = ObservationPointData.getInstance();
		for (int i = 0; i < data.points.size(); i++) {
			SeismicStation station = data.getPoint(i);
			if (station.isAvailable() && station.getGridX() > 0) {
				return station;
			}
		}
		throw new AssertionError("no station");
	}
}
