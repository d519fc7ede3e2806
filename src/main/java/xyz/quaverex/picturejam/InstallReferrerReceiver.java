package xyz.quaverex.picturejam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer that the store broadcasts once after install and stores it under
 * "referrer", where installFullApp reads it for the link to the full app.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String REFERRER_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(MainWorkActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(REFERRER_KEY, intent.getStringExtra(REFERRER_KEY))
                .apply();
    }
}
