/*
 * Decides from three stored flags which service, if any, to start when this receiver gets a
 * broadcast. The flags are read fresh each time, and nothing is written back.
 */
package com.fc2.web.kyomoniex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartUp extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Flags are stored as ints in this private preferences file; a missing key reads as 0, so
		// a flag is on only when stored as exactly 1.
		SharedPreferences preferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE);
		boolean backgroundMode = false;
		boolean alwaysIconOnBar = false;
		boolean runWhenPowerOn = false;

		if (preferences.getInt("\u5e38\u99d0\u30e2\u30fc\u30c9", 0) == 1) //常駐モード
		{
			backgroundMode = true;
		}

		if (preferences.getInt("\u901a\u77e5\u30d0\u30fc\u306b\u5e38\u6642\u30a2\u30a4\u30b3\u30f3\u8868\u793a", 0) == 1) //通知バーに常時アイコン表示
		{
			alwaysIconOnBar = true;
		}

		if (preferences.getInt("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 0) == 1) //電源ON時に常駐する
		{
			runWhenPowerOn = true;
		}

		// With background mode off, the icon flag starts the notification service; with it on,
		// only the power-on flag starts anything.
		if (backgroundMode == false && alwaysIconOnBar == true)
		{
			Intent intent2 = new Intent(context, EarthquakeNotificationService.class);
			intent2.putExtra("eqInfoType", (byte)7);
			context.startService(intent2);            
		} else if (backgroundMode == true && runWhenPowerOn == true)
		{
			AppState.debugMode = true;
			context.startService(new Intent(context, KmexService.class));
		}
	}
}
