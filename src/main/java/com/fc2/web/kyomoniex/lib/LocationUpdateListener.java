/*
 * Keeps the most recent fix from Android's location updates on LocationProvider.lastLocation,
 * replacing the previous fix each time.
 */
package com.fc2.web.kyomoniex.lib;

import android.location.Location;
import android.location.LocationListener;

/** 位置の更新を LocationProvider に渡す */
class LocationUpdateListener implements LocationListener {
    private final LocationProvider provider;

    LocationUpdateListener(LocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        provider.lastLocation = location;
    }
}
