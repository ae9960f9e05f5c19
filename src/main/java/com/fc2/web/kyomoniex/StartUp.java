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
		SharedPreferences preferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE);
		boolean autoStart = false;
		boolean keep = false;
		boolean stayAwake = false;

		// Each flag is stored as an int, and only 1 counts as on.
		if (preferences.getInt("\u5e38\u99d0\u30e2\u30fc\u30c9", 0) == 1) //常駐モード
		{
			autoStart = true;
		}

		if (preferences.getInt("\u901a\u77e5\u30d0\u30fc\u306b\u5e38\u6642\u30a2\u30a4\u30b3\u30f3\u8868\u793a", 0) == 1) //通知バーに常時アイコン表示
		{
			keep = true;
		}

		if (preferences.getInt("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 0) == 1) //電源ON時に常駐する
		{
			stayAwake = true;
		}

		// Autostart without the keep-icon flag starts nothing. Autostart with the icon flag but
		// not the power-on flag also starts nothing.
		if (autoStart == false && keep == true)
		{
			Intent intent2 = new Intent(context, EarthquakeNotificationService.class);
			intent2.putExtra("eqInfoType", (byte)7);
			context.startService(intent2);            
		} else if (autoStart == true && stayAwake == true)
		{
			AppState.debugMode = true;
			context.startService(new Intent(context, KmexService.class));
		}
	}
}
