package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 28: with resident mode and power-on start set, BOOT_COMPLETED starts KmexService. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Test
	public void bootInResidentModeStartsMonitorService() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE).edit()
			.putInt("\u5e38\u99d0\u30e2\u30fc\u30c9", 1)
			.putInt("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KmexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(AppState.debugMode);
	}
}
