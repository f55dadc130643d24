// Stand-in for the maps library's initialiser: nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class e {
    public static int a(Context context) {
        return 0;
    }
}
