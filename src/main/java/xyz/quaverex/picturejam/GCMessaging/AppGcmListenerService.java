package xyz.quaverex.picturejam.GCMessaging;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.MainWorkActivity;

/**
 * Receives push messages from the app server and posts each as a notification. A message holds
 * "title", "message" and "actions" (action tokens joined by commas, e.g. "show_dlg,gp_open_full").
 * Touching the notification opens MainWorkActivity, which shows the message or performs the actions.
 */
public class AppGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("message");
        String actions = data.getString("actions");
        long notificationId = System.currentTimeMillis();

        Intent intent = new Intent(this, MainWorkActivity.class);
        intent.putExtra("from-notification", true);
        intent.putExtra("notification-id", notificationId);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("actions", actions == null || actions.trim().isEmpty() ? new String[0] : actions.trim().split("\\s*,\\s*"));
        NotificationReceiver.postNotification(this, (int) notificationId, title, message, intent);
    }

    /**
     * @return true when there is no action (also for a null list)
     */
    public static boolean actionListIsEmpty(String[] actions) {
        return actions == null || actions.length == 0;
    }

    /**
     * @return true when the array holds the element (false for a null array)
     */
    public static boolean stringArrayContainsElement(String element, String[] array) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            if (element.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
