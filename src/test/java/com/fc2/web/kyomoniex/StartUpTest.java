/*
 * Simulates a boot with two integer preferences set to 1. It checks that the boot broadcast starts
 * KmexService, that the service goes into the foreground once created and started, and that a
 * warning handed to it starts EarthquakeNotificationService. The test plays the system's part by
 * building the service itself from the recorded start intent.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.servers.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 28: with resident mode and power-on start set, BOOT_COMPLETED starts KmexService, which shows
 * its status-bar icon and turns monitor events into intents for the notification service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Test
	public void bootInResidentModeStartsMonitorService() throws Exception {
		// The service's time sync reaches the stand-ins, not the real hosts.
		StandInServer server = OptionMenuTest.standIn();
		Application app = RuntimeEnvironment.getApplication();
		// Written with commit, which is synchronous, before the broadcast, so the receiver reads
		// the new values.
		app.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE).edit()
			.putInt("\u5e38\u99d0\u30e2\u30fc\u30c9", 1)
			.putInt("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper; idling the looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KmexService.class.getName(), started.getComponent().getClassName());
		assertTrue(AppState.debugMode);

		// The system's part: the service runs in the foreground and hands monitor events on.
		ServiceController<KmexService> controller = Robolectric.buildService(KmexService.class, started).create().startCommand(0, 1);
		KmexService service = controller.get();
		assertEquals(33, shadowOf(service).getLastForegroundNotificationId());
		long t = System.currentTimeMillis();
		// The warning is stamped with the current time. The service's reaction is read from the
		// next recorded service start.
		service.onWarning(QuakeAlert.parseAlert("" + t, "" + t, "131072", "true", "[13]", null, null, null, null));
		Intent event = shadowOf(app).getNextStartedService();
		assertEquals(EarthquakeNotificationService.class.getName(), event.getComponent().getClassName());
		assertEquals(1, event.getByteExtra("eqInfoType", (byte) 0));
		controller.destroy();
		OptionMenuTest.stop(server);
	}
}
