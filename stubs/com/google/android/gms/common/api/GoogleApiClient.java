// Stand-in for Play services' GoogleApiClient: connects at once, and its location updates come
// from android.location.LocationManager (see LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public final Context context;
    private final List<ConnectionCallbacks> callbacks;
    /** The platform listeners of this client's location updates, by the app's listener. */
    public final Map<Object, android.location.LocationListener> updates = new HashMap<>();

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        for (ConnectionCallbacks callback : callbacks) {
            // Calls each callback at once, inside connect(), with a null hint; the real client
            // connects asynchronously and reports later.
            callback.onConnected(null);
        }
    }

    /** Ends this client's updates. */
    public void disconnect() {
        android.location.LocationManager manager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener listener : updates.values()) {
            manager.removeUpdates(listener);
        }
        updates.clear();
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        /** Connection callbacks. */
        public final List<ConnectionCallbacks> a = new ArrayList<>();
        /** Failure listeners. */
        public final List<OnConnectionFailedListener> b = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored; the real builder records it.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, a);
        }
    }
}
