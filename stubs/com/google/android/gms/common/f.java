// Stand-in for Play services' error dialogs: shows the status in a plain dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;

public class f {
    public static boolean a(int status, Activity activity, Fragment fragment, int requestCode) {
        new AlertDialog.Builder(activity).setMessage("Google Play services error " + status).show();
        return true;
    }
}
