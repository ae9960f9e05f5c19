/*
 * Checks that each kind of GCM message, named by its "type" extra, makes GcmIntentService start
 * the expected services with the expected eqInfoType byte. push() broadcasts the message and idles
 * the main looper so the app's receiver runs and starts the service. It then builds
 * GcmIntentService and calls onHandleIntent on the test thread. assertStarted pops the started
 * services one at a time from the application's queue, so the order of the checks must match the
 * order in which they are started.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 30: a GCM message broadcast to the app's receiver reaches GcmIntentService, which hands each
 * kind to its services. The test does the system's part by building the started GcmIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// debugMode is static and EewFeedTest turns it on, so it is set off before any message is
		// handled here.
		AppState.debugMode = false;
	}

	/** Broadcasts a GCM message to the app's receiver and runs the GcmIntentService that it starts. */
	static void push(Application app, String... extras) {
		// setPackage confines the broadcast to this app, so only its own receiver gets it.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// Extras are name and value pairs, all strings; an odd count makes extras[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message);
		// The broadcast is delivered on the main looper; without idling, the receiver would not
		// have run and there would be no started service to read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toGcm = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), toGcm.getComponent().getClassName());
		// Robolectric only records started services, so the test builds GcmIntentService and
		// handles the intent synchronously; everything it starts is queued before push returns.
		Robolectric.buildIntentService(GcmIntentService.class, toGcm).create().get().onHandleIntent(toGcm);
	}

	/**
	 * Pops the next started service and checks its class. An eqInfoType of 0 skips the byte check,
	 * which also matches getByteExtra's default when the extra is absent. The intent is returned
	 * for further checks.
	 */
	private Intent assertStarted(Class<?> service, int eqInfoType) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		if (eqInfoType != 0) assertEquals(eqInfoType, started.getByteExtra("eqInfoType", (byte) 0));
		return started;
	}

	@Test
	public void eachMessageKindReachesItsServices() {
		// One string serves as start and get time in every message below.
		String now = "" + System.currentTimeMillis();
		// maxPGA 131072 is 2.0 in 65536 fixed point.
		push(app, "type", "pga", "startTime", now, "getTime", now, "maxPGA", "131072", "newEarthquake", "true",
			"regionList", "[13]");
		assertStarted(EarthquakeNotificationService.class, 1);

		// A cancel carries the alert's fields: fresh, and aimed at the regions it names.
		push(app, "type", "cancel", "startTime", now, "getTime", now, "maxPGA", "131072", "regionList", "[13]");
		// The cancel's CancelQuakeAlert travels in the "earthquakeInfo" extra of the notification
		// service's intent.
		Intent cancel = assertStarted(EarthquakeNotificationService.class, 11);
		assertTrue(((CancelQuakeAlert) cancel.getSerializableExtra("earthquakeInfo")).isTargeted());

		// A pga message with eew "true" carries EEW fields; coordinates are degrees times 65536,
		// for example 35 becomes 2293760. It starts both the notification and the history service.
		push(app, "type", "pga", "eew", "true", "startTime", now, "getTime", now, "maxPGA", "131072",
			"newEarthquake", "true", "regionList", "[13]", "reportNumber", "1", "northLatitude", "" + 35 * 65536,
			"eastLongitude", "" + 139 * 65536, "epicenter", "Tokyo", "depth", "10km", "magnitude", "5.0",
			"maxStrength", "5", "maxIntensity", "5");
		assertStarted(EarthquakeNotificationService.class, 12);
		assertStarted(EarthquakeHistoryService.class, 12);

		push(app, "type", "int", "startTime", now, "getTime", now, "maxPGA", "131072", "maxJmaIntIndex", "4",
			"increaseMaxJmaInt", "true", "reportJmaIntIndexByRegion", "8192", "jmaIntIndexByRegion", "0000000000000400");
		assertStarted(EarthquakeNotificationService.class, 2);
		assertStarted(EarthquakeHistoryService.class, 2);
		// StatisticalAnalysisService is checked only by class, since 0 skips the eqInfoType check.
		assertStarted(StatisticalAnalysisService.class, 0);

		push(app, "type", "bhole_acc", "reportTime", now, "detectCountByRegion", "0000000000000300");
		assertStarted(EarthquakeNotificationService.class, 13);
		assertStarted(EarthquakeHistoryService.class, 13);
		assertStarted(StatisticalAnalysisService.class, 0);

		push(app, "type", "notification", "title", "Notice", "message", "Hello");
		// A notification message is checked in the NotificationManager under id 50, not in the
		// started-service queue.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(50));
	}
}
