// Stand-in for the maps library's SupportMapFragment: a fragment with an empty view that creates
// the stand-in map c and hands it to the callbacks queued before and to later ones.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the platform Fragment, whereas the real SupportMapFragment extends the support library's
 * Fragment.
 */
public class SupportMapFragment extends android.app.Fragment {
    public final b a = new b();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        a.a = new Ready(new c());
        for (f callback : a.e_3) {
            a.a.a(callback);
        }
        a.e_3.clear();
    }

    public static final class b {
        /** Set once the map exists. */
        public Ready a;
        /** Callbacks queued before. */
        public final List<f> e_3 = new ArrayList<>();
    }

    public static final class Ready {
        private final c map;

        Ready(c map) {
            this.map = map;
        }

        public void a(f callback) {
            callback.a(map);
        }
    }
}
