package com.fc2.web.kyomoniex.quake;

/**
 * Status callbacks from EewHub. The calls are skipped while none is registered.
 */
public interface HubStatusListener {

	void onCount(int count);

	void onTime(long time);

	void onCountEvent(Earthquake quake);

	void onResponse(ValueMapper response);

	void onMessage(String message);

	void onOffset(int offset);

	void onError(ValueMapper response);

	void onReset();

	void onRetry(int count);

	void onThreshold(int level);

}
