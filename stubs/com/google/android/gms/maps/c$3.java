// Stand-in for the maps library's wrapper of the marker drag listener handed to the map.
package com.google.android.gms.maps;

public class c$3 {
    public final c.c_2 listener;

    public c$3(c.c_2 listener) {
        this.listener = listener;
    }
}
