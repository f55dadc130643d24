// Stand-in for the maps library's wrapper of the my-location button listener handed to the map.
package com.google.android.gms.maps;

public class c$5 {
    public final c.d listener;

    public c$5(c.d listener) {
        this.listener = listener;
    }
}
