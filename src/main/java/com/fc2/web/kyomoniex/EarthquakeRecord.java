/*
 * Builds one earthquake history row from an Intent's extras and converts it into ContentValues.
 * The constructor reads time, region and scale, formats the time as local year-month-day
 * hour:minute:second text, and derives zone and sub-region ids from region through MapData.
 * Missing extras default to time 0, region -1 and scale -2.
 */
package com.fc2.web.kyomoniex;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.BaseColumns;

import com.fc2.web.kyomoniex.quake.MapData;

import java.util.Calendar;

public class EarthquakeRecord implements BaseColumns {
	long time;
	String timeText; 
	int region;
	int scale;
	int largeRegion;
	int mediumRegion;
	
	public EarthquakeRecord(Intent intent) {
		time = intent.getLongExtra("time", 0L);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar.MONTH counts from zero, so 1 is added; March is 2 and prints as "03".
		timeText = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		region = intent.getIntExtra("region", -1);
		scale = intent.getIntExtra("scale", -2);
		largeRegion = MapData.getZoneLevel(region);
		mediumRegion = MapData.getSubRegionId(region);
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// The epoch-millisecond time becomes the row _ID, so two records with the same time get
		// the same id.
		values.put(_ID, time);
		values.put("time", timeText);
		values.put("region", region);
		values.put("scale", scale);
		values.put("large_region", largeRegion);
		values.put("medium_region", mediumRegion);
		return values;
	}
	
	@Override
	public String toString() {
		return timeText + " " + scale + " " + MapData.getPrefecture(region);
	}
}
