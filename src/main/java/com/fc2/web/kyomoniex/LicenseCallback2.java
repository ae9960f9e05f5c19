/*
 * Receives response codes through the callbacks of m. b and c each post a NotifyAndStopRunnable to
 * the service's handler, carrying the license error title and a message chosen from the code.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.lib.LicenseVerifier;
import com.google.android.a.a.m;

class LicenseCallback2 implements m {
	final EarthquakeNotificationService eqnservice;

	LicenseCallback2(EarthquakeNotificationService eqnservice) {
		this.eqnservice = eqnservice;
	}

	@Override
	public void a(int responseCode) {
	}

	@Override
	public void b(int responseCode) {
		// Posting runs the runnable on the handler's thread and not on the thread that called
		// back.
		eqnservice.handler.post(new NotifyAndStopRunnable(eqnservice, eqnservice.getString(R.string.kyomoniex_license_error), LicenseVerifier.getErrorMessage(responseCode)));
	}

	@Override
	public void c(int responseCode) {
		eqnservice.handler.post(new NotifyAndStopRunnable(eqnservice, eqnservice.getString(R.string.kyomoniex_license_error), LicenseVerifier.getCheckErrorMessage(responseCode)));
	}
};
