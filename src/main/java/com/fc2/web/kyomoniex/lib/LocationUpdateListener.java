package com.fc2.web.kyomoniex.lib;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps the newest network location on the LocationProvider that requested the updates.
 */
class LocationUpdateListener implements LocationListener {
    final LocationProvider provider;

    LocationUpdateListener(LocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        provider.lastLocation = location;
    }
}
