/*
 * Downloads one URL into a named file in the app's files directory on a background thread and
 * reports to a listener on the UI thread. doInBackground streams the body in 10 KB chunks and
 * publishes the pair (bytes so far, total size) after the response code check and again after each
 * chunk. onProgressUpdate turns the first pair into a size report and each pair into a progress
 * report. onPostExecute chooses success or failure by whether a path came back.
 */
package xyz.quaverex.picturejam.IOControl;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the app's files directory. Parameters: url, file name. The listener hears
 * of the start, the size, the progress and the end on the UI thread.
 */
public class FileDownloader extends AsyncTask<String, Integer, String> {

    public interface FileDownloaderListener {
        void onFileDownloadStarted();
        void onFileDownloadSizeGot(int bytes);
        void onFileDownloadProgress(int bytesDownloaded);
        void onFileDownloadSuccess(FileDownloader downloader, String zip);
        void onFileDownloadFailed(FileDownloader downloader);
    }

    private final File filesDir;
    private final FileDownloaderListener listener;
    /**
     * Read and set only in onProgressUpdate, which runs on the UI thread.
     */
    private boolean sizeReported = false;

    public FileDownloader(Context context, FileDownloaderListener listener) {
        this.filesDir = context.getFilesDir();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onFileDownloadStarted();
    }

    /**
     * Returns the absolute path of the downloaded file, or null when the download failed.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any answer other than 200 fails before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The length is -1 when the server sends none, and that -1 is passed on to the
            // listener as the size.
            int size = connection.getContentLength();
            // Published before any bytes are read, so the size report comes ahead of real progress
            // even for an empty body.
            publishProgress(0, size);

            File file = new File(filesDir, params[1]);
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(file);
            byte buff[] = new byte[10240];
            int len, total = 0;
            // The loop ends when read returns -1 at end of stream; total counts bytes written so
            // far.
            while ((len = is.read(buff)) > 0) {
                os.write(buff, 0, len);
                total += len;
                publishProgress(total, size);
            }
            os.close();
            is.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A read, write or connect error is returned as null, which onPostExecute reports as
            // failure.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Values: bytes downloaded, total size. The size is reported once, before any progress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Every update carries the size, but only the first one passes it on.
        if (!sizeReported) {
            listener.onFileDownloadSizeGot(values[1]);
            sizeReported = true;
        }
        listener.onFileDownloadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            listener.onFileDownloadSuccess(this, path);
        } else {
            listener.onFileDownloadFailed(this);
        }
    }
}
