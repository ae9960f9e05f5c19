// Stand-in for the nend ad SDK's interstitial: no ad network is reached, so no ad is shown or clicked.
package net.nend.android;

import android.app.Activity;

public class NendAdInterstitial {
	public interface OnClickListener {
		void onClick(NendAdInterstitialClickType clickType);
	}

	public enum NendAdInterstitialClickType {
		CLOSE
	}

	/**
	 * The listener is never called.
	 */
	public static void showAd(Activity activity, OnClickListener listener) {
	}

	public static void dismissAd() {
	}
}
