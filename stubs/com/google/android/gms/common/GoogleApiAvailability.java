// Stand-in for Google Play services (not served by any registry): the availability check. The
// stand-ins of this folder are always there, so the check always succeeds.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error of the stand-in can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** A plain dialog naming the error code. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Play services error " + errorCode)
                .create();
    }
}
