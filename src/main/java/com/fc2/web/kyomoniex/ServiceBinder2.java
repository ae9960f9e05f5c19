package com.fc2.web.kyomoniex;

import android.os.Binder;

/**
 * Gives clients in the same process the service object itself through getService.
 */
class ServiceBinder2 extends Binder {
	final EarthquakeHistoryService service;
	ServiceBinder2(EarthquakeHistoryService service) {
        super();
        this.service=service;
	}
	EarthquakeHistoryService getService() {
		return service;
	}
}
