/*
 * Declares the callbacks through which EewHub reports area levels, times, counted quakes,
 * responses, status text, images, redraws and thresholds.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Status callbacks from EewHub. The calls are skipped while none is registered.
 */
public interface HubStatusListener {

	void onStrongArea(int area);

	void onTime(long time);

	void onCountEvent(Earthquake quake);

	void onResponse(ValueMapper response);

	void onStatusText(String message);

	void onMidArea(int area);

	void onPsWaveImage(ValueMapper image);

	void onRedraw();

	void onWeakArea(int area);

	void onThreshold(int level);

}
