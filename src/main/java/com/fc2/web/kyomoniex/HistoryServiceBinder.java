/*
 * Binder handed to clients of EarthquakeHistoryService in the same process. It holds one service
 * reference, fixed at construction, and returns that reference unchanged.
 */
package com.fc2.web.kyomoniex;

import android.os.Binder;

/**
 * Gives clients in the same process the service object itself through getService.
 */
class HistoryServiceBinder extends Binder {
	final EarthquakeHistoryService service;
	HistoryServiceBinder(EarthquakeHistoryService service) {
        super();
        this.service=service;
	}
	EarthquakeHistoryService getService() {
		return service;
	}
}
