// Stand-in for the Play licensing library's LicenseCheckerCallback: the answer the checker stand-in gives.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * The library's callback also declares allow and applicationError.
	 */
	void dontAllow(int reason);
}
