/*
 * Keeps earthquake records in an SQLite table and runs statistics queries for bound clients. Each
 * start command turns its intent into an EarthquakeRecord, saves it while holding a partial wake
 * lock that is released in finally, and stops the service. Each query or delete method starts a
 * new thread running a task that is given the ResultCallback. Clients reach the service through
 * the binder returned by onBind.
 */
package com.fc2.web.kyomoniex;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.LinkedList;

public class StatisticalAnalysisService extends Service
{
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	private final IBinder binder = new StatsServiceBinder(this);

	/**
	 * Upserts keyed on the record time as _id: a new time is inserted, and an existing one is
	 * replaced only by a larger scale. With a stored scale of 3, a new 5 updates the row and a new
	 * 3 leaves it unchanged. The database is opened and closed on every call.
	 */
	public void saveEarthquake(EarthquakeRecord eRecord)
	{
		if (eRecord != null)
		{
			EarthquakeDbHelper openHelper = new EarthquakeDbHelper(this, "earthquake", 4,
					"(_id INTEGER PRIMARY KEY, time STRING, region INTEGER, large_region INTEGER, medium_region INTEGER, scale INTEGER )");
			SQLiteDatabase sd = openHelper.getWritableDatabase();

			String query = "_id = " + eRecord.time;
			Cursor cursor = sd.query(
					"earthquake",
					null,
					query,
					null, null, null, null);

			int count = cursor.getCount();
			ContentValues values = eRecord.toContentValues();

			if (count == 0)
			{
				sd.insert("earthquake", null, values);
			}
			else
			{
				cursor.moveToFirst();

				// only overwrite when the new record has a larger scale
				int colInd = cursor.getColumnIndex("scale");
				if (colInd >= 0 && cursor.getInt(colInd) < eRecord.scale)
				{
					sd.update("earthquake", values, query, null);
				}
			}

			cursor.close();

			sd.close();
		}
	}

	/**
	 * Turns each row into an int[] by parsing every column's string. An empty cursor gives an
	 * empty list, and a value that isn't an integer string makes Integer.valueOf throw. The cursor
	 * is not closed here.
	 */
	LinkedList readRows(Cursor cursor)
	{
		LinkedList records = new LinkedList();
		cursor.moveToFirst();
		int columns = cursor.getColumnCount();

		if (cursor.getCount() > 0)
		{
			for (;;)
			{
				int[] row = new int[columns];        
				for (int k=0; k<columns; ++k)
				{
					String r = cursor.getString(k);
					row[k] = Integer.valueOf(r).intValue();
				}
				records.add(row);
				if (cursor.moveToNext() == false)
				{
					break;
				}
			}
		}

		return records;
	}

	/**
	 * Returns at once; the query runs in IntensityQueryTask on a new thread, which is given the
	 * listener.
	 */
	public void queryIntensityGraph(int period, int level, boolean regionMode, int region, ResultCallback listener)
	{
		Thread t = new Thread(new IntensityQueryTask(this, this, period, level, regionMode, region, listener));
		t.start();
	}

	public void deleteOldRecords(int months, ResultCallback listener)
	{
		Thread t = new Thread(new DeleteOldRecordsTask(this, this, months, listener));
		t.start();
	}

	public void queryPeriodGraph(int period, boolean regionMode, int region, ResultCallback listener)
	{
		Thread t = new Thread(new PeriodQueryTask(this, this, period, regionMode, region, listener));
		t.start();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		//test if service was called without intent
		if (intent == null)
		{
			powerManager = (PowerManager)getSystemService(POWER_SERVICE);

			wakeLock =  powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
			while (wakeLock.isHeld())
			{
				wakeLock.release();
			}
			wakeLock = null;

			stopSelf();
			return START_NOT_STICKY;
		}
		else
		{
			try
			{
				if (wakeLock == null)
				{
					powerManager = (PowerManager)getSystemService(POWER_SERVICE);

					wakeLock =  powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
				}
				if (wakeLock.isHeld() == false)
				{
					wakeLock.acquire();
				}

				if (intent != null)
				{
					EarthquakeRecord r = new EarthquakeRecord(intent);
					saveEarthquake(r);
				}
			}
			finally
			{
				if (wakeLock != null)
				{
					// Releases every acquisition, so the lock is no longer held once this command
					// ends.
					while (wakeLock.isHeld())
					{
						wakeLock.release();
					}
					wakeLock = null;
				}

				stopSelf();
			}
			return START_STICKY;
		}
	}
}
