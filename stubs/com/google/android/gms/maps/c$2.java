// Stand-in for the maps library's wrapper of the long tap listener handed to the map.
package com.google.android.gms.maps;

public class c$2 {
    public final c.b listener;

    public c$2(c.b listener) {
        this.listener = listener;
    }
}
