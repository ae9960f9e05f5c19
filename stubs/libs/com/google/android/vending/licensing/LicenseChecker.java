// Stand-in for the Play licensing library's LicenseChecker: no licence server is reached and every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** The reason given with every refusal: not licensed. */
	static final int NOT_LICENSED = 561;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores all arguments; the library's checker verifies the server's signed answer with this
	 * key.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/** Answers later on the main thread, as an answer from the server would come. */
	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	/** An answer not yet given is dropped. */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
