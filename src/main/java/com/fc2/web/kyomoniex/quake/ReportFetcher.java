/*
 * Fetches a JSON report over HTTP for the estimated current time. It forwards the report as an
 * EewInfo to a listener when the report has a non-empty id and a report number different from the
 * previous fetch, so repeated fetches of the same number are dropped.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.codec.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ReportFetcher
  implements Runnable
{
  /**
   * Starts empty, so the first non-empty report number counts as new.
   */
  private String lastReportNum = "";
  EewSource settings = EewSource.getTertiary();
  HashMap report;
  private QuakeTracker listener = null;
  
  /**
   * Synchronized with setListener, so a listener set on another thread is seen here. A null event,
   * or no listener, is dropped.
   */
  private synchronized void dispatch(EewInfo eew)
  {
    if ((eew != null) && (this.listener != null)) {
      this.listener.updateEew(eew);
    }
  }
  
  public HashMap fetchReport(String urlStr)
  {
    HttpURLConnection connection = null;
    try
    {
      URL url = new URL(urlStr);
      connection = (HttpURLConnection)url.openConnection();
      

      connection.setConnectTimeout(2000);
      connection.setReadTimeout(2000);
      connection.setRequestMethod("GET");
      connection.setDoInput(true);
      

      connection.connect();
      

      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder buffer = new StringBuilder(100);
      

      // Lines are joined without separators before parsing.
      String line = reader.readLine();
      while (line != null)
      {
        buffer.append(line);
        line = reader.readLine();
      }
      reader.close();
      
      JsonParser parser = new JsonParser(buffer.toString());
      parser.parse();
      connection.disconnect();
      return parser.getResult();
    }
    catch (IOException e)
    {
      // Disconnecting also closes the reader of a failed read.
      if (connection != null) {
        connection.disconnect();
      }
    }
    // Null means the connection or the read failed.
    return null;
  }
  
  public synchronized void setListener(QuakeTracker listener)
  {
    this.listener = listener;
  }
  

  @Override
  public void run()
  {
    try
    {
      this.report = fetchReport(this.settings.buildHypoUrl(EewClock.estimateNow()));
      if (this.report != null)
      {
        String reportId = (String)this.report.get("report_id");
        String reportNum = (String)this.report.get("report_num");
        if ((!reportId.equals("")) && (!reportNum.equals(this.lastReportNum)))
        {
          EewInfo eew = EewInfo.fromMap(this.report);
          if (eew != null)
          {
            EewHub.notifyPair("kyomoniex", "#EEW FETCH: report_id=" + reportId + ", lastReport_num=" + this.lastReportNum + ", report_num=" + reportNum);
            EewHub.notifyPair("kyomoniex", "#EEW FETCH: " + eew.describe());
            dispatch(eew);
          }
        }
        // Updated for every report received, even one skipped for an empty id or a failed
        // conversion.
        this.lastReportNum = reportNum;
      }
    }
    catch (Exception e)
    {
      // Any other exception, such as one from a missing field, is printed and leaves lastReportNum
      // unchanged.
      e.printStackTrace();
    }
  }
}
