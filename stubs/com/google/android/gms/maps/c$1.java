// Stand-in for the maps library's wrapper of a LocationSource handed to the map.
package com.google.android.gms.maps;

public class c$1 implements com.google.android.gms.maps.a.c {
    public final LocationSource source;

    public c$1(LocationSource source) {
        this.source = source;
    }
}
