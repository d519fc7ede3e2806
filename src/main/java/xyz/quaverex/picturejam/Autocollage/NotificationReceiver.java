package xyz.quaverex.picturejam.Autocollage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import xyz.quaverex.picturejam.MainWorkActivity;
import xyz.quaverex.picturejam.R;

/**
 * Receives the reminder alarm that MainWorkActivity sets when the user leaves (first after an hour,
 * then every 72 hours). When the user has not been active in the app for at least an hour, it posts
 * a notification suggesting an autocollage of the latest photos.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String LAST_ACTIVITY_KEY = "lastActivityTime";
    private static final long INACTIVITY_PERIOD = 3600000; // ms; the alarm's first delay
    private static final String CHANNEL_ID = "picturejam";
    private static final int AUTOCOLLAGE_NOTIFICATION_ID = 1;

    /**
     * Records now as the time of the user's last activity.
     */
    public static void resetNotificationTimeout(Context context) {
        context.getSharedPreferences(MainWorkActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(LAST_ACTIVITY_KEY, System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onReceive(Context context, Intent alarm) {
        long lastActivity = context.getSharedPreferences(MainWorkActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_ACTIVITY_KEY, 0);
        if (System.currentTimeMillis() - lastActivity < INACTIVITY_PERIOD) {
            return;
        }

        Intent intent = new Intent(context, MainWorkActivity.class);
        intent.putExtra("autocollage-wahahaha", true);
        intent.putExtra("autocollage-from-scratch", true);
        postNotification(context, AUTOCOLLAGE_NOTIFICATION_ID,
                context.getString(R.string.autocollage_notification_title),
                context.getString(R.string.autocollage_notification_message),
                intent);
    }

    /**
     * Posts a notification that opens the app's activity with the given intent when touched.
     * @param id  notification id; a notification with the same id is replaced
     */
    public static void postNotification(Context context, int id, String title, String message, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}
