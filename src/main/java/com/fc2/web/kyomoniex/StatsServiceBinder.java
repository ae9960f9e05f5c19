/*
 * Binder that carries a StatisticalAnalysisService, so a client bound in the same process can cast
 * it back and call the service.
 */
package com.fc2.web.kyomoniex;

import android.os.Binder;

public class StatsServiceBinder extends Binder {
  final StatisticalAnalysisService service;

  public StatsServiceBinder(StatisticalAnalysisService service) {
    this.service = service;
  }

  /**
   * Hands in-process clients the service object itself.
   */
  StatisticalAnalysisService getService() {
    return service;
  }
}
