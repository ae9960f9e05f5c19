/*
 * Runnable that prunes the earthquake table, compacts the database and then reports the number of
 * deleted rows to the listener on the thread that ran it.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DeleteOldRecordsTask implements Runnable {
	final StatisticalAnalysisService service;
	Context context;
	ResultCallback listener;
	int months;

	public DeleteOldRecordsTask(
			StatisticalAnalysisService statisticalAnalysisService,
			Context context, int months, ResultCallback listener) {
		service=statisticalAnalysisService;
		this.context=context;
		this.listener=listener;
		this.months=months;
	}

	@Override
	public void run() {
		EarthquakeDbHelper helper=new EarthquakeDbHelper(context,"earthquake",4,
				"(_id INTEGER PRIMARY KEY, time STRING, region INTEGER, large_region INTEGER, medium_region INTEGER, scale INTEGER )");
		SQLiteDatabase database=helper.getWritableDatabase();
		int count=0;
		// Only a negative months value deletes anything; zero or a positive value skips the delete
		// and reports 0. For months=-3 the clause is time < date('now','-3 months').
		if(months<0){
			count=database.delete("earthquake", "time < date('now','"+months+" months')", null);
		}
		// VACUUM runs even when no rows were deleted.
		database.execSQL("VACUUM");
		database.close();
		if(listener!=null)listener.onRecordsDeleted(count);
	}
}
