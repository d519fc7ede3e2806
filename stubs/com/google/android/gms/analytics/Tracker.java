// Stand-in for Google Analytics of Play services (not served by any registry): a tracker that sends
// its hits nowhere; it writes each one to the log (tag "Analytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {}

    /** Sends a hit given as parameter names and values. */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " " + hit);
    }
}
