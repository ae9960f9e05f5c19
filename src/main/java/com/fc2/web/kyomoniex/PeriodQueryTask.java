/*
 * Counts earthquakes per calendar day over a recent period, optionally within one region, with
 * each day's total split into scale bands. The column names and the rows read by service.readRows
 * go to the listener together.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

// 期間別の発生数
public class PeriodQueryTask implements Runnable {
  final StatisticalAnalysisService service;
  ResultCallback listener;
  Context context;
  boolean useLargeRegion; 
  int regionId, days; 

  public PeriodQueryTask(StatisticalAnalysisService service, 
      Context context, int days, boolean useLargeRegion, int regionId, 
      ResultCallback listener) {
    this.service = service;
    this.context = context;
    this.listener = listener;
    this.days = days;
    this.useLargeRegion = useLargeRegion;
    this.regionId = regionId;
  }

  @Override
  public void run() {
    if (listener != null) {
      EarthquakeDbHelper dbHelper = new EarthquakeDbHelper(context, "earthquake", 4, 
          "(_id INTEGER PRIMARY KEY, time STRING, region INTEGER, large_region INTEGER, medium_region INTEGER, scale INTEGER )");
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // 地震発生数を日別・震度別に集計して返す
      String region = "";
      // The clause begins with AND because it follows the date condition in the query.
      if (regionId >= 0) {
        if (useLargeRegion) {
          region = "AND large_region = " + regionId;
        } else {
          region = "AND medium_region = " + regionId;
        }
      }
      // days goes into DATE('now','<days> days'), so -7 reaches back seven days from SQLite's UTC
      // date. scale_0 also counts negative scales, and scale_5 counts 5 and above. Only days with
      // at least one event get a row.
      String query 
        = "SELECT STRFTIME('%Y',time) AS year, STRFTIME('%m',time) AS month, " + 
            "STRFTIME('%d',time) AS day, " + "COUNT(_id) AS scale_all, " + 
            "COUNT(CASE WHEN scale <= 0 THEN 1 END) AS scale_0, " + 
            "COUNT(CASE WHEN scale = 1  THEN 1 END) AS scale_1, " + 
            "COUNT(CASE WHEN scale = 2  THEN 1 END) AS scale_2, " + 
            "COUNT(CASE WHEN scale = 3  THEN 1 END) AS scale_3, " + 
            "COUNT(CASE WHEN scale = 4  THEN 1 END) AS scale_4, " + 
            "COUNT(CASE WHEN scale >= 5 THEN 1 END) AS scale_5 " + 
            "FROM earthquake WHERE DATE(time) >= DATE('now','" + days + " days') " + 
            region + " GROUP BY DATE(time) ORDER BY DATE(time) ASC ;";
      Cursor cur = db.rawQuery(query, null);
      // The column names are taken before readRows consumes the cursor, and they match the aliases
      // above in order.
      String[] colname = cur.getColumnNames();
      // 結果を読み出す
      LinkedList rows = service.readRows(cur);
      cur.close();
      db.close();
      // コールバックする
      listener.onLabelsLoaded(colname, rows);
    }
  }
}
