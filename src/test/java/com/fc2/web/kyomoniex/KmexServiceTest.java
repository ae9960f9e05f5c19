/*
 * Runs KmexService and PushRegistrationManager against StandInServer. The JVM's HTTP proxy
 * properties route traffic to it, and each test writes its own scenario file. The service test
 * creates KmexService, takes the TimeSyncManager it installs as PlaybackMode.listener, and waits
 * up to a minute for the controller's mainBitmap. It then checks the chosen offset and reads node
 * values back out of the bitmap through AreaAcmapAnalyzer. The registration test polls the
 * server's device map under the server's lock until the priority arrives. stopServers resets the
 * settings and proxy properties, since both are process-wide.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;

import com.fc2.web.kyomoniex.quake.AreaAcmapAnalyzer;
import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.CellBounds;
import com.fc2.web.kyomoniex.quake.TimeSyncManager;
import com.fc2.web.kyomoniex.quake.ValueMapper;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 7, 1 and 21 against the stand-in servers: KmexService's TimeSyncManager finds the server's
 * time, polls, and hands decoded maps to the controller; PushRegistrationManager registers the
 * device with the registry, which then answers its priority.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmexServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void startServers() throws Exception {
		// The server's clock runs 1 s behind: a fresh install skips the time search and starts at
		// offset 0, where the second it asks for is mostly not there yet, and polling steps back
		// 100 ms at a time until it is (up to 1000 ms, half a minute). Sendai shakes at log10 2.0 gal.
		File scenario = File.createTempFile("scenario", ".txt");
		scenario.deleteOnExit();
		// Both rows put the Sendai point at 2.0, the value the first test reads back from its
		// node.
		Files.write(scenario.toPath(), "lag=1000\nspeed=0\n-100,38.268,140.870,2.0\n900,38.268,140.870,2.0\n".getBytes("UTF-8"));
		server = new StandInServer(scenario).start();
		// useAsProxy sets the http.proxyHost and http.proxyPort properties that stopServers
		// clears.
		server.useAsProxy();
		AppState.debugMode = false;
		AppConfig.init(app);
	}

	@After
	public void stopServers() {
		// AppConfig values are static and outlive the test, so every setting a test changes goes
		// back to 0.
		AppConfig.serverConnect.setValue(0);
		AppConfig.priorityDelivery.setValue(0);
		AppConfig.notificationArea.setValue(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** The node (24x24 cell) of the map that holds a station's board position. */
	private static int nodeOf(double lat, double lon) {
		FixedPoint p = new Coordinate((int) (lat * 65536.0), (int) (lon * 65536.0)).toBoardPosition();
		for (int node = 0; node < MapData.nodes.length; node++) {
			CellBounds r = MapData.getBounds(node);
			if (r.left <= p.rawX && p.rawX < r.right && r.top <= p.rawY && p.rawY < r.bottom) return node;
		}
		throw new AssertionError("no node");
	}

	/**
	 * Exposes the bitmap's raw ARGB pixels as a ValueMapper and lets AreaAcmapAnalyzer compute the
	 * node's report. pga comes back in 65536 fixed point, so 131072 reads as 2.0.
	 */
	private static double nodeValue(final Bitmap map, int node) {
		ValueMapper frame = new ValueMapper() {
			@Override
			public int map(int x, int y) {
				return map.getPixel(x, y);
			}
		};
		return AreaAcmapAnalyzer.analyze(frame, node).report.pga / 65536.0;
	}

	@Test
	public void serviceFindsServerTimeAndControllerGetsTheScenarioMap() throws Exception {
		AppConfig.serverConnect.setValue(3); // the settings' server choice: the kmoni host, polled every second
		AppConfig.notificationArea.setValue(1); // the location is followed while the service runs
		// With notificationArea at 1, the permission and an enabled network provider let the
		// service register for location updates; the end of the test checks that destroy removes
		// them.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ServiceController<KmexService> controller = Robolectric.buildService(KmexService.class).create();
		KmexService service = controller.get();
		// create() installs the service's TimeSyncManager as the static PlaybackMode.listener,
		// which is where the test reaches it.
		TimeSyncManager sync = (TimeSyncManager) PlaybackMode.listener;
		assertEquals(4, sync.mode.get());
		// Up to 600 sleeps of 100 ms, one minute, because frames arrive from background polling.
		for (int i = 0; i < 600 && service.eventHandler.mainBitmap == null; i++) {
			Thread.sleep(100);
		}
		Bitmap map = service.eventHandler.mainBitmap;
		assertNotNull("no frame reached the controller", map);
		int offset = sync.getSource().getOffsetMillis();
		// For example, -700 passes, while -750 (not a 100 ms step) or -1100 (past the limit)
		// fails.
		assertTrue("offset " + offset, offset <= 0 && offset >= -1000 && offset % 100 == 0);
		assertEquals(4, sync.mode.get());
		assertEquals(2.0, nodeValue(map, nodeOf(38.268, 140.870)), 0.05);   // Sendai
		// Wakkanai has no scenario row, so its node shows the resting value -1.3, about 10^-1.3 ≈
		// 0.05 gal.
		assertEquals(-1.3, nodeValue(map, nodeOf(45.415, 141.673)), 0.05);  // Wakkanai, at rest
		controller.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void registrationReachesRegistryAndPriorityIsAnsweredFromIt() throws Exception {
		// The registry should end up recording this value 2 as current_priority.
		AppConfig.priorityDelivery.setValue(2);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PushRegistrationManager manager = PushRegistrationManager.getInstance();
		manager.syncRegistration(activity);
		// GCM and then the registry are reached in the background; the priority is sent last.
		Map<String, Object> device = null;
		// The loop waits for the priority, not just for the device, because the priority is sent
		// last. It gives up after 100 rounds of 100 ms, 10 s.
		for (int i = 0; i < 100 && (device == null || !Integer.valueOf(2).equals(device.get("current_priority"))); i++) {
			Thread.sleep(100);
			// The registration runs in the background, so devices is read only while holding the
			// server's monitor.
			synchronized (server) {
				device = server.devices.get(manager.getRegistrationId(app));
			}
		}
		assertNotNull("not registered: " + server.devices, device);
		// The registry's pga field must equal the notification condition value.
		assertEquals(AppConfig.notificationCondition.getConditionValue(), device.get("pga"));
		assertEquals(2, device.get("current_priority"));
		// fetchRegistrationInfo reads back from the registry and must report the same priority.
		assertEquals(2, manager.fetchRegistrationInfo(app).getCurrentPriority());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.registeration_complete),
			shadowOf(nm).getNotification(50).extras.getString("android.title"));
	}
}
