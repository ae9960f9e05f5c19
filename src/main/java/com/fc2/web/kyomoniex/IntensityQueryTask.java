/*
 * Builds a histogram of the gaps between successive earthquakes, filtered by minimum scale and
 * optional region, and hands the rows to the listener. run first measures the longest gap in
 * minutes and the time since the newest event. It clamps that range, then picks a bucket size in
 * minutes that keeps the histogram to about 60 buckets. A second grouped query counts gaps per
 * bucket, and service.readRows turns the cursor into rows. The bucket size and the newest event
 * time go to the listener with the rows.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

// 震度別の発生間隔集計スレッド
public class IntensityQueryTask implements Runnable {
  final StatisticalAnalysisService service;
  ResultCallback listener;
  Context context;
  /**
   * useLargeRegion picks the large_region or the medium_region column, and a negative regionId
   * turns the region filter off.
   */
  boolean useLargeRegion; 
  /**
   * A minScale of zero or less turns the scale filter off. days is the display period in days.
   */
  int minScale, regionId, days; 

  public IntensityQueryTask(StatisticalAnalysisService service, 
      Context context, int minScale, int days, boolean useLargeRegion, int regionId,
      ResultCallback listener) {
    this.service = service;
    this.context = context;
    this.listener = listener;
    this.minScale = minScale;
    this.days = days;
    this.useLargeRegion = useLargeRegion;
    this.regionId = regionId;
  }

  /**
   * For each event t1, takes the smallest difference to any earlier event t2, which is the gap to
   * its predecessor, divided by divide. GROUP BY t1._id gives one row per t1, and the earliest
   * event gives none. The scale test applies to both events, the region test only to t1, so the
   * predecessor may be in any region. Example: ids 600000 and 0 with divide 60000 give an elapsed
   * of 10.
   */
  private String buildElapsedQuery(int minScale, long divide) {
    String q = "SELECT MIN(CAST(ROUND((t1._id - t2._id)/" + divide + ") AS INTEGER))" +
        " AS elapsed FROM earthquake";
    q += " t1 JOIN earthquake t2 ON t1._id > t2._id ";
    String wc;
    if (minScale > 0) {
      wc = "WHERE t1.scale >= " + minScale + " AND t2.scale >= " + minScale;
      if (regionId >= 0) {
        if (useLargeRegion) {
          wc += " AND t1.large_region = " + regionId + " ";
        } else {
          wc += " AND t1.medium_region = " + regionId + " ";
        }
      }
    } else {
      // Without a scale filter the clause holds only the region test, or is empty when regionId is
      // negative.
      wc = (regionId >= 0) ? ( useLargeRegion ?
          "WHERE t1.large_region = " + regionId + " " :
            "WHERE t1.medium_region = " + regionId + " ") :
              "";
    }
    q += wc + " GROUP BY t1._id ";
    return q;
  }

  @Override
  public void run() {
    // Without a listener, no query runs.
    if (listener != null) {
      // 10 分 1 回から何分 1 回に集計単位を拡大すべきかを調べる
      EarthquakeDbHelper helper = new EarthquakeDbHelper(context, "earthquake", 4, 
          "(_id INTEGER PRIMARY KEY, time STRING, region INTEGER, large_region INTEGER, medium_region INTEGER, scale INTEGER )");
      SQLiteDatabase db = helper.getReadableDatabase();
      Cursor cur;
      // This first pass works in whole minutes, and only column 0, the longest gap, is read.
      cur = db.rawQuery("SELECT MAX(elapsed),MIN(elapsed) FROM (" + 
          buildElapsedQuery(minScale, 60000) + ")", null);
      cur.moveToFirst();
      long max_elapsed = cur.getLong(0);
      cur.close();
      String wc = "";
      if (minScale > 0) {
        wc = "WHERE scale >= " + minScale;
        if (regionId >= 0) {
          if (useLargeRegion) {
            wc += " AND large_region = " + regionId + " ";
          } else {
            wc += " AND medium_region = " + regionId + " ";
          }
        }
      } else {
        wc = (regionId >= 0) ? ( useLargeRegion ?
            "WHERE large_region = " + regionId + " " :
              "WHERE medium_region = " + regionId + " ") :
                "";
      }
      // _id is treated as the event time in milliseconds, so MAX(_id) under the same filter is the
      // newest event's time.
      cur = db.rawQuery("SELECT MAX(_id) FROM earthquake " + wc, null);
      cur.moveToFirst();
      long lastEventTime = cur.getLong(0);
      cur.close();
      // 表示期間
      long since_last = (System.currentTimeMillis() - lastEventTime)/60000L;
      // The display period in minutes plus that open gap. For example, days = 7 gives 10080 +
      // since_last.
      long x_days = 24L * 3600 * 1000 * days/60000 + since_last; // 60 秒 60 分 24 時間
      // The range must reach at least the open gap since the last event, and at most the display
      // period plus that gap. Example: max_elapsed 20000, days 7 and since_last 30 give x_days
      // 10080 + 30 = 10110, so max_elapsed becomes 10110.
      if (max_elapsed < since_last) {
        max_elapsed = since_last;
      } else if (x_days < max_elapsed) {
        max_elapsed = x_days;
      }
      // もし max_elapsed > 60 ならば
      //   max_elapsed/%d <= 60 を満たす最初の %d を x とする
      //   %d = 10, 30, 60, 120, 180, 360, 720, 1440, 4320, 7200, 14400, 43920, 131760,
      //        263520, 527040
      //   見つからなければ x = max_elapsed/60 + 1
      int x = 1;
      if (max_elapsed > 60) { // > 60 min
        int[] divisors = {10, 30, 60, 120, 180, 360, 720, 1440, 4320, 7200, 14400,
            43920, 131760, 263520, 527040};
        // Takes the first unit that brings max_elapsed/unit to 60 or less. Example: 10110 gives
        // 1011, 337, 168 and 84 for units 10 to 120, then 56 at 180, so x = 180.
        for (int denom : divisors) {
          if (max_elapsed/denom <= 60) { // 60 個以下にする
            x = denom;
            break;
          }
        }
        // Reached only when max_elapsed is at least 61 × 527040. Then max_elapsed/60 + 1 keeps the
        // bucket count at or below 60.
        if (x == 1) { // 見つからなければ
          x = (int)(max_elapsed/60) + 1;
        }
      }
      // The second pass works in units of x minutes and drops gaps beyond the clamped range,
      // giving one count per bucket.
      String query = "SELECT elapsed,COUNT(elapsed) FROM (" + 
          buildElapsedQuery(minScale, 60000L * x) + ") " + 
          "WHERE elapsed <= " + max_elapsed/x +
          " GROUP BY elapsed";
      cur = db.rawQuery(query, null);
      // 結果を読み出す
      LinkedList rows = service.readRows(cur);
      cur.close();
      db.close();
      // コールバックする
      listener.onRecordsLoaded(rows, x, lastEventTime);
    }
  }
}
