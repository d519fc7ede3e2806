package xyz.quaverex.picturejam;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends app events through the analytics tracker.
 */
public class AnalyticsHelper {

    /**
     * Sends an event hit. The label is optional (null leaves it out).
     */
    public static void makeAnalyticsEvent(Tracker tracker, String category, String action, String label) {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
        if (label != null) {
            hit.put("label", label);
        }
        tracker.send(hit);
    }
}
