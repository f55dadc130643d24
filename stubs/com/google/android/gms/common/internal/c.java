// Stand-in for Play services' preconditions.
package com.google.android.gms.common.internal;

import android.os.Looper;

public class c {
    /** Null check. */
    public static <T> T a(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /** Main thread check. */
    public static void b(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
