// Stand-in for the maps library's runtime remote exception.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public class l extends RuntimeException {
    public l(RemoteException cause) {
        super(cause);
    }
}
