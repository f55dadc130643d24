// Stand-in for the maps library's camera position: target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    /** The zoom. */
    public final float c_3;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.c_3 = zoom;
    }
}
