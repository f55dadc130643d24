// Stand-in for the maps library's wrapper of the info window tap listener handed to the map.
package com.google.android.gms.maps;

public class c$4 {
    public final c.a listener;

    public c$4(c.a listener) {
        this.listener = listener;
    }
}
