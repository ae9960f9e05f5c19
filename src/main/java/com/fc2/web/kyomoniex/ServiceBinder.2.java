package com.fc2.web.kyomoniex;

import android.os.Binder;

public class ServiceBinder extends Binder {
  final StatisticalAnalysisService service;

  public ServiceBinder(StatisticalAnalysisService service) {
    this.service = service;
  }

  /**
   * Hands in-process clients the service object itself.
   */
  StatisticalAnalysisService getService() {
    return service;
  }
}
