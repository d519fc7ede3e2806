/*
 * Application class that builds one shared analytics tracker on first request and otherwise leaves
 * startup to the platform.
 */
package xyz.quaverex.picturejam;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class PictureJamApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker; advertising-ID
     * collection is switched on once, when the tracker is created.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-00000000-0");
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
