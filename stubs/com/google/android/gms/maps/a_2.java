// Stand-in for the maps library's camera update: a change of the camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public class a_2 {
    public final UnaryOperator<CameraPosition> a;

    a_2(UnaryOperator<CameraPosition> a) {
        this.a = a;
    }
}
