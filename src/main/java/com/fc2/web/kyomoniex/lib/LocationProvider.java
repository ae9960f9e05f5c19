/*
 * Supplies the device's rough position to EewHub as its LocationSource. startUpdates registers
 * this singleton with the hub and requests network-provider updates at most hourly.
 * getCurrentPosition converts the last known network fix into a board position. Each startUpdates
 * must be matched by one stopUpdates; the shared count lets several callers use the provider, and
 * the call that brings it to zero detaches it from the hub and removes the listener.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.LocationSource;

public class LocationProvider implements LocationSource {
    private final LocationListener locationListener = new LocationUpdateListener(this);

    private LocationProvider() { }

    /**
     * Scales degrees to 16.16 fixed point: 35.5 becomes 35.5 × 65536 = 2326528. The cast truncates
     * toward zero.
     */
    private static int toFixedPoint(double value) {
        return (int)(value * 65536.0);
    }

    Location lastLocation;
    private static LocationProvider instance;
    private static int referenceCount = 0;
    private static Context appContext;

    public static LocationProvider getInstance() {
        if(instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * Returns null when no network fix is cached. appContext must already have been set by
     * startUpdates.
     */
    @Override
    public FixedPoint getCurrentPosition() {
        LocationManager manager = (LocationManager)
            appContext.getSystemService(Context.LOCATION_SERVICE);
        Location location =
            manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        return (location != null)
            ? new Coordinate(toFixedPoint(location.getLatitude()),
            toFixedPoint(location.getLongitude())).toBoardPosition()
            : null;
    }

    public void startUpdates(Context context) {
        // Counts starts, not getInstance calls, which stopUpdates' callers make as well; the first
        // start after the count fell to zero registers with the hub again.
        ++referenceCount;
        EewHub.setLocationSource(this);
        // Kept for getCurrentPosition and stopUpdates; each start overwrites it with the latest
        // context.
        appContext = context;
        LocationManager manager = (LocationManager)
            appContext.getSystemService(Context.LOCATION_SERVICE);
        // If the network provider is absent or disabled, the count and hub registration still
        // happen, and positions rely on whatever fix is already cached.
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000 * 60 * 60,
                0,
                locationListener); // call back onLocationChanged
        }
    }


    public void stopUpdates() {
        // The count must reach exactly zero for the hub link and listener to be removed, so starts
        // and stops have to pair up.
        --referenceCount;
        // Assume single-thread
        if(referenceCount == 0) {
            EewHub.setLocationSource(null);
            LocationManager manager = (LocationManager)
                appContext.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(locationListener);
        }
    }

}
