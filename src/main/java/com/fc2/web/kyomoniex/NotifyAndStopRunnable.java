/*
 * Shows a notification with the stored title and text, then stops the
 * EarthquakeNotificationService; the notification is posted before stopSelf.
 */
package com.fc2.web.kyomoniex;

/** 通知表示してサービスを停止する
 * 
 */
class NotifyAndStopRunnable implements Runnable {
	final EarthquakeNotificationService service;
	String title, text;
	
	NotifyAndStopRunnable(EarthquakeNotificationService parentService, String notificationTitle, String notificationText) {
		service = parentService;
		title = notificationTitle;
		text = notificationText;
	}
	
	@Override
	public void run() {
		service.showNotification(title, text);
		service.stopSelf();
	}
}
