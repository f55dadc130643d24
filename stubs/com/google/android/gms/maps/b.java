// Stand-in for the maps library's camera update factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class b {
    /** Zoom to a level. */
    public static a_2 a(float zoom) {
        return new a_2(p -> new CameraPosition(p.target, zoom));
    }

    /** Move to a place. */
    public static a_2 a(LatLng target) {
        return new a_2(p -> new CameraPosition(target, p.c_3));
    }

    /** Move to a place, animated. */
    public static a_2 b(LatLng target) {
        return a(target);
    }
}
