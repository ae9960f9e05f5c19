// Stand-in for the licensing callback under its shrunk name: a = allow, b = don't allow, c = application error.
package com.google.android.a.a;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public interface m extends LicenseCheckerCallback {
	void a(int reason);

	void b(int reason);

	void c(int errorCode);

	@Override
	default void dontAllow(int reason) {
		b(reason);
	}
}
