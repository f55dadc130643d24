/*
 * Carries one callback, whose argument is of type o, across a Binder boundary under the descriptor
 * IOnStreetViewPanoramaChangeListener. The nested proxy a_2 packs the argument into a parcel and
 * sends transaction 1 to a remote IBinder. The abstract stub a receives that transaction in
 * onTransact, rebuilds the argument and calls its own implementation of a. Both sides use the same
 * layout: the interface token, then a 0/1 presence flag, then the parcelled object only when the
 * flag is 1.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface o extends IInterface {
    void a(com.google.android.gms.maps.model.o streetViewPanoramaLocation) throws RemoteException;

    public static abstract class a extends Binder implements o {

        static final class a_2 implements o {
            private IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.a;
            }

            @Override
            public final void a(com.google.android.gms.maps.model.o location) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.google.android.gms.maps.internal.IOnStreetViewPanoramaChangeListener");
                    // A null argument is sent as flag 0 with no body, so the stub side passes null
                    // on rather than reading data that was never written.
                    if (location != null) {
                        parcel.writeInt(1);
                        location.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.a.transact(1, parcel, parcel2, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            com.google.android.gms.maps.model.o streetViewPanoramaLocation = null;
            switch (code) {
                case 1:
                    data.enforceInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaChangeListener");
                    if (data.readInt() != 0) {
                        streetViewPanoramaLocation = com.google.android.gms.maps.model.o.CREATOR.createFromParcel(data);
                    }
                    a(streetViewPanoramaLocation);
                    reply.writeNoException();
                    return true;
                // This is the standard Binder interface-descriptor query, and it answers with the
                // same token that case 1 enforces.
                case 1598968902:
                    reply.writeString("com.google.android.gms.maps.internal.IOnStreetViewPanoramaChangeListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
