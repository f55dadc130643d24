// Stand-in for the maps library's map-ready callback.
package com.google.android.gms.maps;

public interface f {
    void a(c map);
}
