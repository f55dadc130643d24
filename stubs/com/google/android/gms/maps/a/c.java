// Stand-in for the maps library's location source type that the map takes.
package com.google.android.gms.maps.a;

public interface c {
}
