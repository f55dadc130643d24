// Stand-in for the maps library's marker icon: a drawable resource.
package com.google.android.gms.maps.model;

public final class a_2 {
    public final int resourceId;

    a_2(int resourceId) {
        this.resourceId = resourceId;
    }
}
