// Stand-in for the ads library's log: writes to android.util.Log.
package com.google.android.gms.b;

import android.util.Log;

public class sy {
    public static void c(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
