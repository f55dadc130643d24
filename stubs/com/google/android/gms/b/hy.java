// Stand-in for the ads library's settings manager holder: keeps the settings that AlarmMap sets up
// once per process.
package com.google.android.gms.b;

import android.os.RemoteException;

public class hy {
    /** The lock. */
    public static final Object a = new Object();
    private static final hy instance = new hy();
    /** The settings, once set up. */
    public Settings b;

    public static hy a() {
        return instance;
    }

    public static class Settings {
        public String appId;

        /** Initialise. */
        public void b() throws RemoteException {
        }

        /** The application id. */
        public void a(String appId) throws RemoteException {
            this.appId = appId;
        }
    }
}
