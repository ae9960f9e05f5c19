/*
 * Fetches the app's option file over HTTP on a background thread, parses it as JSON and stores ad
 * timing and display settings in AppConfig. Afterwards, on the UI thread, it starts ad setup
 * unless the activity is finishing. doInBackground and onPostExecute only forward to loadOptions
 * and onLoadFinished.
 */
package com.fc2.web.kyomoniex;

import android.os.AsyncTask;

import com.fc2.web.kyomoniex.codec.JsonParser;

import java.io.IOException;
import java.util.HashMap;

class OptionLoadTask
extends AsyncTask<Void, Void, Void> {
	OptionLoadTask(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	protected Void loadOptions(Void... params) {
		downloader = new HttpRequest();
		downloader.setUrl("http://config-host.example/app_option.txt");
		try {
			downloader.execute();
			JsonParser parser = new JsonParser(downloader.getResponse());
			parser.parse();
			HashMap<String,Object> hash = parser.getResult();
			
			// All values are read before any is stored. A missing key makes unboxing throw
			// NullPointerException, which leaves every AppConfig value unchanged.
			int checkPeriodMin =(Integer)hash.get("check_period_minutes");
			int endAdSpan =(Integer)hash.get("finish_ad_display_rate");
			int trialAdSpan =(Integer)hash.get("inter_ad_display_rate");
			int timerTick =(Integer)hash.get("inter_ad_timer");
			int trialAdRepeat =(Integer)hash.get("inter_ad_repeat");
			int runNend =(Integer)hash.get("priority_ad_display");
			int runFull =(Integer)hash.get("debug_version_ad_display");
			
			// The next check time is now plus the period in milliseconds; for example, 30 minutes
			// adds 1,800,000.
			long nextCheckTime = checkPeriodMin * 60 * 1000 + System.currentTimeMillis();
			
			AppConfig.adCheckTime.setString(String.valueOf(nextCheckTime));
			AppConfig.endAdDisplayFrequency.setInt(endAdSpan);
			AppConfig.runningAdDisplayFrequency.setInt(trialAdSpan);
			AppConfig.runningAdDisplayTimer.setInt(timerTick);
			AppConfig.runningAdRepeat.setInt(trialAdRepeat);
			AppConfig.priorityAdDisplay.setInt(runNend);
			AppConfig.debugVersionAdDisplay.setInt(runFull);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// missing or malformed option values are ignored
		}
		
		return null;
	}
	
	/**
	 * initAds also runs after a failed load, using whatever values AppConfig already held.
	 */
	protected void onLoadFinished(Void result) {
		if (!monitor.isFinishing()) {
			monitor.initAds();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return loadOptions(params);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onLoadFinished(result);
	}

	HttpRequest downloader;
	final KyoshinMonitorEx monitor;

}
