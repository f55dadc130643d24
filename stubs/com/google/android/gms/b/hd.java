// Stand-in for the ads library's settings factory: makes the settings kept in hy.
package com.google.android.gms.b;

import android.content.Context;
import android.os.RemoteException;

public class hd {
    public static hd b() {
        return new hd();
    }

    public hy.Settings a(Context context) throws RemoteException {
        return new hy.Settings();
    }
}
