/*
 * Binder that gives bound clients the KmexService's KyoshinMonitorController, read from its
 * eventHandler field on each call.
 */
package com.fc2.web.kyomoniex;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final KmexService service;

    public ServiceBinder(KmexService outerService) {
        service = outerService;
    }

    KyoshinMonitorController getService() {
        return service.eventHandler;
    }
}
