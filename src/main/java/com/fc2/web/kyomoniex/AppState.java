/*
 * Holds process-wide static references to the app's services and monitor controller, a shared
 * ColorApi backed by ColorUtils, and atomic running flags.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.ColorApi;

import java.util.concurrent.atomic.AtomicBoolean;

class AppState {
	static KmexService kmexService;
	static KyoshinMonitorController monitorService;
	static AlarmSoundService alarmSoundService;
	static EarthquakeHistoryService historyService;
	static ColorApi colorHelper = new ColorUtils();
	final static AtomicBoolean serviceRunning = new AtomicBoolean(false);
	final static AtomicBoolean monitorRunning = new AtomicBoolean(false);
	static boolean debugMode = false;
}
