// Stand-in for Play services' fused location: hands on to android.location.LocationManager, the GPS
// provider for high accuracy and the network provider otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class FusedLocation {
        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }

        /** Delivers each fix to the listener at the request's interval; a new request replaces the old. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager manager = manager(client);
            android.location.LocationListener old = client.updates.remove(listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
            android.location.LocationListener platform = listener::onLocationChanged;
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // fastestInterval is ignored and callbacks always come on the main looper; the real
            // API honours it and uses the calling thread's looper.
            manager.requestLocationUpdates(provider, request.interval, 0, platform, Looper.getMainLooper());
            client.updates.put(listener, platform);
        }

        /** The newest fix known, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return network;
            }
            return gps;
        }
    }
}
