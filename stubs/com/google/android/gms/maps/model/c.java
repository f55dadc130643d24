// Stand-in for the maps library's circle.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public class c {
    public final d options;
    public LatLng center;
    public double radius;
    public final Delegate a = new Delegate();

    public c(d options) {
        this.options = options;
        this.center = options.b;
        this.radius = options.c;
    }

    /** Moves the centre. */
    public void a(LatLng to) {
        // Only stored here; the library's circle moves on the map.
        center = to;
    }

    public final class Delegate {
        /** The radius. */
        public void a(double metres) throws RemoteException {
            radius = metres;
        }
    }
}
