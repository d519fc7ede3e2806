// Stand-in for Google Play services (not served by any registry): connection result codes.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
