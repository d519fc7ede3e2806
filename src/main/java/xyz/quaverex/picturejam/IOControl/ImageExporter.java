package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import xyz.quaverex.picturejam.R;

/**
 * Saves the exported collage into the device pictures folder and hands it to other apps. Shared
 * images are written into the cache and given out through the app's FileProvider.
 */
public class ImageExporter {

    private static final String FILE_PROVIDER_AUTHORITY = "xyz.quaverex.picturejam.fileprovider";
    private static final String SHARED_FOLDER = "shared";
    private static final String SHARED_FILE_NAME = "collage.jpg";
    private static final String MIME_TYPE = "image/jpeg";
    private static final int JPEG_QUALITY = 95;

    private final Context context;

    public ImageExporter(Context context) {
        this.context = context;
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream stream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        }
        finally {
            stream.close();
        }
    }

    /**
     * Writes the image into the cache and returns its content URI.
     */
    private Uri makeSharedImage(Bitmap bitmap) throws IOException {
        File folder = new File(context.getCacheDir(), SHARED_FOLDER);
        folder.mkdirs();
        File file = new File(folder, SHARED_FILE_NAME);
        writeJpeg(bitmap, file);
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * An ACTION_SEND intent for an image.
     */
    private static Intent makeSendIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE);
        return intent;
    }

    /**
     * Attaches the image to the intent and lets its receiver read it.
     */
    private void attachImage(Intent intent, Bitmap bitmap) throws IOException {
        intent.putExtra(Intent.EXTRA_STREAM, makeSharedImage(bitmap));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Saves the image as a new JPEG file in the app's folder of the device pictures folder and
     * adds it to the media store.
     */
    public void saveImageToDevice(Bitmap bitmap) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.export_folder_name));
        folder.mkdirs();
        File file = new File(folder, "collage_" + System.currentTimeMillis() + ".jpg");
        writeJpeg(bitmap, file);
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { MIME_TYPE }, null);
    }

    /**
     * Lets the user choose an app to share the image with.
     */
    public void dispatchShareIntent(Bitmap bitmap, Activity activity, String text) throws IOException {
        Intent intent = makeSendIntent();
        attachImage(intent, bitmap);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Sends the image to the given app (any app when targetPackage is null).
     * @return false when no app takes it
     */
    public boolean shareToX(Bitmap bitmap, String targetPackage, Activity activity, String text) throws IOException {
        Intent intent = makeSendIntent();
        if (targetPackage != null) intent.setPackage(targetPackage);
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            return false;
        attachImage(intent, bitmap);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Starts an e-mail to the support address with the image attached.
     */
    public void sendViaEmail(Bitmap bitmap, Activity activity) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        attachImage(intent, bitmap);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.support_email) });
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
