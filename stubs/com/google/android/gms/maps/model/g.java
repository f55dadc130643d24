// Stand-in for the maps library's marker.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public class g {
    public final h options;
    public LatLng position;
    public final Delegate a = new Delegate();

    public g(h options) {
        this.options = options;
        this.position = options.b;
    }

    /** The position. */
    public LatLng a() {
        return position;
    }

    public final class Delegate {
        /** Moves the marker. */
        public void a(LatLng to) throws RemoteException {
            position = to;
        }
    }
}
