/*
 * Callbacks and queries through which EewHub reaches the registered source handler: selection,
 * updates, fetch and time-adjust events, and readiness checks.
 */
package com.fc2.web.kyomoniex.quake;

public interface SourceListener {
	
	void onMonitorModeStart();
	
	void onSourcePair(String s1, String s2);

	void onSourceSelected(EewSource e);
	
	void onFetchEnd();
	
	void onSourceUpdated(EewSource e);
	
	void onTimeAdjustStart();

	void onSourceCount(EewSource e);

	void onTimeAdjustEnd();

	boolean isSourceActive(EewSource e);
	
	boolean isEnabled();
	
	boolean isReady();

	boolean isBusy();
}
