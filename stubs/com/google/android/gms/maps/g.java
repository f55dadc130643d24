// Stand-in for the maps library's UI settings: records the flags the app sets.
package com.google.android.gms.maps;

import android.os.RemoteException;

public class g {
    public final Settings a = new Settings();

    public static final class Settings {
        public boolean a, c, h;

        public void a(boolean on) throws RemoteException {
            a = on;
        }

        public void c(boolean on) throws RemoteException {
            c = on;
        }

        public void h(boolean on) throws RemoteException {
            h = on;
        }
    }
}
