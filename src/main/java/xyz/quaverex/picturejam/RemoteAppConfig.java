package xyz.quaverex.picturejam;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configuration got from the app server (a JSON object of string values), kept in
 * preferences with the time it was fetched.
 */
public class RemoteAppConfig {

    private static final String PREFERENCES_NAME = "remoteConfig";
    private static final String CONFIG_KEY = "config";
    private static final String TIMESTAMP_KEY = "fetched";
    private static final long UP_TO_DATE_PERIOD = 24 * 3600 * 1000L; // ms; a stored copy is fresh for a day

    private static final RemoteAppConfig instance = new RemoteAppConfig();

    private RemoteAppConfig() {}

    public static RemoteAppConfig getInstance() {
        return instance;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a freshly fetched configuration.
     * @throws JSONException if the text is not a JSON object; nothing is stored then
     */
    public void storeConfig(Context context, String json) throws JSONException {
        new JSONObject(json);
        getPrefs(context).edit()
                .putString(CONFIG_KEY, json)
                .putLong(TIMESTAMP_KEY, System.currentTimeMillis())
                .apply();
    }

    /**
     * @return true when a configuration was ever stored
     */
    public boolean hasConfig(Context context) {
        return getPrefs(context).contains(CONFIG_KEY);
    }

    /**
     * @return true when the stored configuration was fetched within the last day
     */
    public boolean isUpToDate(Context context) {
        long fetched = getPrefs(context).getLong(TIMESTAMP_KEY, 0);
        long now = System.currentTimeMillis();
        return hasConfig(context) && fetched <= now && now - fetched < UP_TO_DATE_PERIOD;
    }

    /**
     * @return the value stored under key, or defaultValue when there is no configuration or no such
     * key in it
     */
    public String readConfig(Context context, String key, String defaultValue) {
        String json = getPrefs(context).getString(CONFIG_KEY, null);
        if (json == null) {
            return defaultValue;
        }
        try {
            return new JSONObject(json).optString(key, defaultValue);
        }
        catch (JSONException ex) {
            return defaultValue;
        }
    }
}
