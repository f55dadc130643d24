// Stand-in for the maps library's circle options.
package com.google.android.gms.maps.model;

/**
 * Fields start at 0, unlike the real options, whose stroke is 10 pixels wide and black by default.
 */
public class d {
    /** Centre. */
    public LatLng b;
    /** Radius in metres. */
    public double c;
    /** Stroke width. */
    public float d;
    /** Stroke colour. */
    public int e;
    /** Fill colour. */
    public int f;
}
