// Stand-in for the interstitial ad that ShowAdRunnable shows: no ad network is reached, so no ad is ever loaded.
package com.google.android.gms.ads;

public class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
