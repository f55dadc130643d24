// Stand-in for the maps library's marker options.
package com.google.android.gms.maps.model;

/**
 * The anchor fields start at 0, not at the real default of 0.5 and 1.
 */
public class h {
    /** Position. */
    public LatLng b;
    /** Title. */
    public String c_3;
    /** Snippet. */
    public String d;
    /** Icon. */
    public a_2 e;
    /** Anchor. */
    public float f, g;
    /** Draggable. */
    public boolean h;
    /** Flat. */
    public boolean j;
}
