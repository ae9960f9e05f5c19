/*
 * Prepares the automatic wave setting, a last known location in Tokyo and the bound services, then
 * hands one EEW to KmexService's controller and redraws. The wave graph's chosen stations are then
 * checked geometrically. They must lie in order along the segment from the epicentre toward the
 * location and close to that line. All services and the StandInServer are shut down before the
 * checks run, since the points were already chosen by the redraw.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.location.Location;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 10, automatic points: with the automatic wave setting on and a known location, an EEW that
 * reaches the main screen through the controller puts the stations on the line from the location
 * to the epicentre on the wave graph.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoWavePointsTest {
	/**
	 * Creates the service and registers its binder, so an activity's bindService gets this
	 * instance. The controller is returned so the caller can destroy it.
	 */
	private static <T extends Service> ServiceController<T> bindable(Application app, Class<T> type) {
		Intent bind = new Intent(app, type);
		ServiceController<T> service = Robolectric.buildService(type, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.get().onBind(bind));
		return service;
	}

	@Test
	public void anEewShowsTheStationsBetweenTheLocationAndTheEpicentre() throws Exception {
		// The station positions are checked against a map image from the monitoring stand-in.
		StandInServer server = new StandInServer(new File("stubs/servers/example-scenario.txt")).start();
		server.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		// Value 1 turns on the automatic wave display that chooses the points.
		AppConfig.automaticWaveDisplay.setValue(1);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Location tokyo = new Location(LocationManager.NETWORK_PROVIDER);
		tokyo.setLatitude(35.69);
		tokyo.setLongitude(139.69);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, tokyo);
		// The system's part: the monitor binds the running services and joins KmexService's controller.
		ServiceController<KmexService> service = bindable(app, KmexService.class);
		ServiceController<EarthquakeHistoryService> history = bindable(app, EarthquakeHistoryService.class);
		KyoshinMonitorEx monitor = Robolectric.buildActivity(KyoshinMonitorEx.class).setup().get();
		// Waits up to 100 times 50 ms, about 5 s, for the station data the points are drawn from.
		for (int i = 0; i < 100 && !ObservationPointData.getInstance().isLoaded(); i++) {
			Thread.sleep(50);
		}

		// An EEW off Iwate, as the service hands it to the controller.
		EewInfo eew = EewInfo.parseMap("37,00,2013/12/27 19:31:36,0,2,ND20131227193128,2013/12/27 19:31:18,40.2,142.3,岩手県沖,30,4.9,5弱,1,0");
		AppState.monitorService.setOverlayLayer(eew);
		// setOverlayLayer hands over the EEW and onRedraw makes the controller choose the graph's
		// points.
		AppState.monitorService.onRedraw();
		service.destroy();
		history.destroy();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");

		PointSelection shown = monitor.waveGraph.points;
		// The graph must hold its own selection, not the monitor's pointState object.
		assertNotSame(monitor.pointState, shown);
		// 5-lower reaches past the location: every point, from the epicentre toward the location.
		assertEquals(AppConfig.obPointNumber.getSelectedValue(), shown.size());
		// Start is the location's board position and end the epicentre's, so (dx, dy) points from
		// the epicentre toward the location.
		FixedPoint start = new Coordinate((int) (35.69 * 65536), (int) (139.69 * 65536)).toBoardPosition();
		FixedPoint end = new Coordinate(eew.latitude, eew.longitude).toBoardPosition();
		float dx = start.getX() - end.getX(), dy = start.getY() - end.getY();
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Starting at -1 lets the first station pass with along at 0 or more.
		float last = -1;
		for (int i = 0; i < shown.size(); i++) {
			SeismicStation s = ObservationPointData.getInstance().getPoint(shown.getPointId(i));
			float sx = s.getGridX() - end.getX(), sy = s.getGridY() - end.getY();
			// along projects the station's offset onto the line and aside is its signed distance
			// from it. With dx 100, dy 0 and a station offset of (30, 10), along is 30 and aside
			// is (30*0 - 10*100)/100 = -10.
			float along = (sx * dx + sy * dy) / length, aside = (sx * dy - sy * dx) / length;
			// Each station must lie further along than the one before, short of the location, and
			// within 40 board units of the line.
			assertTrue(s.getFullName(), along > last && along < length && Math.abs(aside) < 40);
			last = along;
		}
	}
}
