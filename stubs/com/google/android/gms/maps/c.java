// Stand-in for the maps library's map: renders nothing, records what the app draws and sets, and
// lets a caller play the user's part (longTap, tapInfoWindow, dragMarker). It never calls the
// location source it is given.
package com.google.android.gms.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class c {
    public final Delegate a = new Delegate();
    public final List<com.google.android.gms.maps.model.g> markers = new ArrayList<>();
    public final List<com.google.android.gms.maps.model.c> circles = new ArrayList<>();
    public final g uiSettings = new g();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    public int mapType = 1;
    public boolean traffic, myLocation;
    public com.google.android.gms.maps.a.c locationSource;
    public c$2 longClick;
    public c$3 markerDrag;
    public c$4 infoWindowClick;
    /**
     * Recorded only; no method here calls it, whereas the real map calls it when its my-location
     * button is tapped.
     */
    public c$5 myLocationButtonClick;

    /** Adds a marker. */
    public com.google.android.gms.maps.model.g a(h options) {
        com.google.android.gms.maps.model.g marker = new com.google.android.gms.maps.model.g(options);
        markers.add(marker);
        return marker;
    }

    /** Adds a circle. */
    public com.google.android.gms.maps.model.c a(com.google.android.gms.maps.model.d options) {
        com.google.android.gms.maps.model.c circle = new com.google.android.gms.maps.model.c(options);
        circles.add(circle);
        return circle;
    }

    /** Moves the camera. */
    public void a(a_2 update) {
        camera = update.a.apply(camera);
    }

    /** The map type. */
    public void a(int type) {
        mapType = type;
    }

    /** Whether the my-location layer is on. */
    public boolean b() {
        return myLocation;
    }

    /** The UI settings. */
    public g c() {
        return uiSettings;
    }

    /** The camera position. */
    public CameraPosition a() {
        return camera;
    }

    public void longTap(LatLng point) {
        longClick.listener.a(point);
    }

    public void tapInfoWindow(com.google.android.gms.maps.model.g marker) {
        infoWindowClick.listener.a(marker);
    }

    public void dragMarker(com.google.android.gms.maps.model.g marker, LatLng to) {
        marker.position = to;
        markerDrag.listener.a(marker);
    }

    public final class Delegate {
        public void a(com.google.android.gms.maps.a.c source) throws RemoteException {
            locationSource = source;
        }

        /** Clears markers and circles. */
        public void e() throws RemoteException {
            markers.clear();
            circles.clear();
        }

        /** Traffic. */
        public void a(boolean on) throws RemoteException {
            traffic = on;
        }

        /** The my-location layer. */
        public void c(boolean on) throws RemoteException {
            // Sets the flag with no permission check; the real map throws SecurityException when
            // location permission is missing.
            myLocation = on;
        }

        public void a(c$2 listener) throws RemoteException {
            longClick = listener;
        }

        public void a(c$3 listener) throws RemoteException {
            markerDrag = listener;
        }

        public void a(c$4 listener) throws RemoteException {
            infoWindowClick = listener;
        }

        public void a(c$5 listener) throws RemoteException {
            myLocationButtonClick = listener;
        }

        /** Moves the camera. */
        public void a(UnaryOperator<CameraPosition> update) throws RemoteException {
            camera = update.apply(camera);
        }
    }

    /** Info window tap. */
    public interface a {
        void a(com.google.android.gms.maps.model.g marker);
    }

    /** Long tap. */
    public interface b {
        void a(LatLng point);
    }

    /** Marker dragged. */
    public interface c_2 {
        void a(com.google.android.gms.maps.model.g marker);
    }

    /** My-location button. */
    public interface d {
        boolean a();
    }
}
