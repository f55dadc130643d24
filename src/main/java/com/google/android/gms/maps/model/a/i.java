/*
 * Requests a tile of type q for given x, y and zoom values across a Binder boundary under the
 * descriptor ITileProviderDelegate. The static method a turns a raw IBinder into an i: it returns
 * the in-process object when one is registered and otherwise wraps the binder in the proxy a_2.
 * The proxy writes the three ints as transaction 1 and reads back a 0/1 flag followed by the tile.
 * The stub a reads the ints in the same order, calls its own a and writes the result with the same
 * flag.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.q;

public interface i extends IInterface {
    q a(int x, int y, int zoom) throws RemoteException;

    public static abstract class a extends Binder implements i {

        private static final class a_2 implements i {
            private IBinder a;

            a_2(IBinder iBinder) {
                this.a = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.a;
            }

            @Override
            public final q a(int x, int y, int zoom) throws RemoteException {
                q tile = null;
                Parcel parcel = Parcel.obtain();
                Parcel obtain = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    // The order x, y, zoom must match the three readInt calls in onTransact. Java
                    // evaluates those arguments left to right, so the values arrive in the order
                    // written here.
                    parcel.writeInt(x);
                    parcel.writeInt(y);
                    parcel.writeInt(zoom);
                    this.a.transact(1, parcel, obtain, 0);
                    obtain.readException();
                    if (obtain.readInt() != 0) {
                        tile = q.CREATOR.createFromParcel(obtain);
                    }
                    return tile;
                } finally {
                    obtain.recycle();
                    parcel.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. A local i found under the descriptor is returned
         * directly, so calls within the same process skip parcelling.
         */
        public static i a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof i)) ? new a_2(iBinder) : (i) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    q tile = a(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    // writeNoException comes before the flag, matching the proxy, which calls
                    // readException before readInt. A null tile becomes flag 0, and the proxy then
                    // returns null.
                    if (tile != null) {
                        reply.writeInt(1);
                        tile.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 1598968902:
                    reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
