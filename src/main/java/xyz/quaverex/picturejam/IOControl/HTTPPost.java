/*
 * Builds a form body from name/value pairs and posts it with HttpURLConnection. addParameter
 * appends encoded pairs to one body, which post reads when send runs. send starts a new thread for
 * post and blocks on join until it ends, taking the outcome through the success field. The body is
 * never cleared, so a second send posts the earlier pairs plus any added since.
 */
package xyz.quaverex.picturejam.IOControl;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A form POST request (application/x-www-form-urlencoded). send() may be called on the UI thread:
 * the request runs on a worker thread and send() waits for it, so it is over when send() returns.
 */
public class HTTPPost {

    private static final String TAG = "HTTPPost";
    /**
     * Limits how long the worker, and so the caller of send, waits to connect and for each read.
     */
    private static final int CONNECT_TIMEOUT = 3000; // ms
    private static final int READ_TIMEOUT = 5000;    // ms

    private final StringBuilder body = new StringBuilder();
    private boolean success;

    public void addParameter(String name, int value) {
        addParameter(name, Integer.toString(value));
    }

    public void addParameter(String name, String value) {
        // An '&' goes before every pair except the first. Example: ("a", 1) then ("b", "x y")
        // gives a=1&b=x+y, since URLEncoder turns a space into '+'.
        if (body.length() > 0) {
            body.append('&');
        }
        try {
            // A null value is sent as an empty value, for example "c=".
            body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            // Java platforms must support UTF-8, so this is not expected to run.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Posts the parameters to url and waits for the answer.
     * @return true if the server answered with a 2xx code
     */
    public boolean send(final String url) {
        // Reset so each call starts from false; only the worker can set it to true.
        success = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                success = post(url);
            }
        });
        worker.start();
        try {
            // join makes the worker's write to success visible here. If this thread is
            // interrupted, the flag is restored and success is returned as it stands, false unless
            // the worker already finished.
            worker.join();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return success;
    }

    private boolean post(String url) {
        HttpURLConnection connection = null;
        try {
            byte[] data = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Sets the exact Content-Length of the UTF-8 body, which lets the body be streamed
            // without buffering.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            // The response stream is opened only to be closed unread. getErrorStream may return
            // null, hence the check.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            // Only a 2xx code counts as success; for example, a 302 returns false.
            return code >= 200 && code < 300;
        }
        catch (IOException ex) {
            Log.w(TAG, "POST to " + url + " failed: " + ex);
            return false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
