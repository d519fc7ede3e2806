package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import xyz.quaverex.picturejam.R;
import xyz.quaverex.picturejam.RemoteAppConfig;

/**
 * Link to the app server (its address is the app_server_url setting). Fetches the remote app
 * configuration off the UI thread and runs the jobs that wait for it on their activity's UI thread.
 */
public class AppServerConnection {

    private static final String TAG = "AppServerConnection";
    private static final String CONFIG_PATH = "config";
    private static final int CONNECT_TIMEOUT = 3000; // ms
    private static final int READ_TIMEOUT = 5000;    // ms

    private static final AppServerConnection instance = new AppServerConnection();

    /** A job waiting for the configuration, with the activity whose UI thread runs it. */
    private static class ConfigJob {
        final Activity activity;
        final Runnable job;

        ConfigJob(Activity activity, Runnable job) {
            this.activity = activity;
            this.job = job;
        }
    }

    private final List<ConfigJob> configJobs = new ArrayList<>();
    private Context context;
    private volatile boolean serverAvailable;

    private AppServerConnection() {}

    public static AppServerConnection getInstance() {
        return instance;
    }

    /**
     * Sets the context used for settings, stored configuration and connectivity (an application
     * context, as it is kept).
     */
    public void useContext(Context context) {
        this.context = context;
    }

    /**
     * @return true when the device has a connected network (uses the context given to useContext)
     */
    public static boolean isInternetConnectionAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Fetches the configuration on a worker thread; on success it is stored and the waiting jobs run.
     */
    public void initConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchConfig();
            }
        }).start();
    }

    /**
     * Runs job on the activity's UI thread once the configuration is there: at once when a
     * configuration is stored, else after the next successful fetch.
     */
    public void whenConfigAvailable(Activity activity, Runnable job) {
        synchronized (configJobs) {
            if (!RemoteAppConfig.getInstance().hasConfig(context)) {
                configJobs.add(new ConfigJob(activity, job));
                return;
            }
        }
        activity.runOnUiThread(job);
    }

    /**
     * Drops the jobs still waiting for the configuration.
     */
    public void cancelConfigJobs() {
        synchronized (configJobs) {
            configJobs.clear();
        }
    }

    /**
     * @param checkNow true to ask the server now (on a worker thread; this call waits for it), false
     *                 to get the result of the last contact
     * @return true if the server answered
     */
    public boolean isServerAvailable(boolean checkNow) {
        if (checkNow) {
            Thread check = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchConfig();
                }
            });
            check.start();
            try {
                check.join();
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return serverAvailable;
    }

    private void fetchConfig() {
        String url = context.getString(R.string.app_server_url) + CONFIG_PATH;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
            in.close();
            serverAvailable = true;
            RemoteAppConfig.getInstance().storeConfig(context, text.toString("UTF-8"));
        }
        catch (Exception ex) {
            // IO or JSON error: the stored configuration (if any) stays in use
            Log.w(TAG, "Unable to get the config from " + url + ": " + ex);
            serverAvailable = false;
            return;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        List<ConfigJob> jobs;
        synchronized (configJobs) {
            jobs = new ArrayList<>(configJobs);
            configJobs.clear();
        }
        for (ConfigJob job : jobs) {
            job.activity.runOnUiThread(job.job);
        }
    }
}
