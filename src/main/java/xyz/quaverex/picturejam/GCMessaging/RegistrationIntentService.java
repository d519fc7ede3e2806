package xyz.quaverex.picturejam.GCMessaging;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import xyz.quaverex.picturejam.IOControl.HTTPPost;
import xyz.quaverex.picturejam.R;

/**
 * Registers the app for push messages: gets this instance's token and sends it to the app server.
 * Whether the token reached the server is stored in the default preferences ("sentTokenToServer"),
 * then the local broadcast "registrationComplete" tells the activity that registration is over.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationService";
    private static final String TOKEN_PATH = "token";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM", null);
            HTTPPost request = new HTTPPost();
            request.addParameter("token", token);
            sent = request.send(getString(R.string.app_server_url) + TOKEN_PATH);
        }
        catch (IOException ex) {
            Log.w(TAG, "Unable to get the token: " + ex);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("sentTokenToServer", sent)
                .apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
