// Stand-in for Google Cloud Messaging of Play services (not served by any registry): the base of a
// service that receives push messages. No push channel reaches this machine; a message is handed in
// by starting the service with an intent whose extras are the message data and whose "from" extra
// names the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called for each message received; data holds the message's key-value pairs. */
    public void onMessageReceived(String from, Bundle data) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
