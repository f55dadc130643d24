// Stand-in for Play services' availability check: this host always has the services, and the
// licence text is the stand-in's own.
package com.google.android.gms.common;

import android.content.Context;

public class c {
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    /** The status: 0 is available. */
    public int a(Context context) {
        return 0;
    }

    /** The licence text. */
    public String b(Context context) {
        return "Map, location and ads here are plain stand-ins for Google Play services; no licence of theirs applies.";
    }
}
