// Stand-in for the maps library's icon factory.
package com.google.android.gms.maps.model;

public class b {
    /** An icon from a drawable resource. */
    public static a_2 a(int resourceId) {
        return new a_2(resourceId);
    }
}
