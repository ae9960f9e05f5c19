/*
 * Counts down for the given time, then opens the KyoshinMonitorEx screen from the
 * EarthquakeNotificationService; ticks do nothing.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;

/** 時間経過後にモニタ画面を起動するタイマー
 */
class LaunchActivityTimer extends CountDownTimer {
final EarthquakeNotificationService service;

/** コンストラクタ
 * 
 * @param parentService 通知サービス
 * @param durationInMillis 起動するまでの時間(ミリ秒)
 * @param intervalInMillis onTickの間隔(ミリ秒)
 */
LaunchActivityTimer(EarthquakeNotificationService parentService, long durationInMillis, long intervalInMillis) {
	super(durationInMillis, intervalInMillis);
	service = parentService;
}

/** モニタ画面を起動する
 * 
 */
@Override
public void onFinish() {
	Intent startIntent = new Intent(service, KyoshinMonitorEx.class);
	// When the screen is off on Honeycomb or later, CLEAR_TASK also finishes the activities
	// already in the task, so the monitor starts as its root. Otherwise only NEW_TASK is set,
	// which starting an activity from a service context requires.
	if (!service.isScreenOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}
	else startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	service.startActivity(startIntent);
}

@Override
public void onTick(long millisUntilFinished) {
}
} // end class
