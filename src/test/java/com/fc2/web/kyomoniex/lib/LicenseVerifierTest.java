/*
 * Runs LicenseVerifier.checkLicense under Robolectric with a callback that logs each of its three
 * methods. Only b may fire, and it must log the text that getErrorMessage gives for its reason.
 * The check runs before destroy, and the log must hold exactly one entry.
 */
package com.fc2.web.kyomoniex.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.a.a.m;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {

	@Test
	public void refusedCheckCallsDontAllowWithLicenceErrorText() {
		final List<String> calls = new ArrayList<String>();
		// the app's callbacks implement the shrunk callback type; the verifier takes it as its own
		m callback = new m() {
			public void a(int reason) { calls.add("allow"); }
			public void b(int reason) { calls.add(LicenseVerifier.getErrorMessage(reason)); }
			public void c(int errorCode) { calls.add("error"); }
		};
		LicenseVerifier verifier = new LicenseVerifier();
		verifier.checkLicense(RuntimeEnvironment.getApplication(), callback);
		// The result is delivered through the main looper, so idling it runs the queued work
		// before destroy; without this step the list would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		verifier.destroy();
		assertEquals("[License Error]", calls.toString());
	}
}
