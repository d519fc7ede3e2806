package xyz.quaverex.picturejam.IOControl;

import Beatmup.AndroidBitmap;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import xyz.quaverex.picturejam.ActivityCodeMapping;
import xyz.quaverex.picturejam.R;
import xyz.quaverex.picturejam.Static;

/**
 * Gets images from another app, the file picker or the camera app. The returned images are kept
 * as URIs until LoadPhotoTask has copied them into the app's files and decoded them; one load may
 * deliver several images. Images are decoded sampled down to a size that suits the screen and the
 * number of images expected in the collage.
 */
public class ImageLoader {

    public enum ImageSource {
        CAMERA, ANOTHER_APP, FILES
    }

    public enum LoadingError {
        NO_ERROR, OUT_OF_MEMORY, UNSUPPORTED_FORMAT, UNKNOWN
    }

    public static class BadLoaderStateException extends Exception {
        public BadLoaderStateException(String message) {
            super(message);
        }
    }

    /**
     * Opens an image once more for the next decoding pass.
     */
    private interface StreamOpener {
        InputStream open() throws IOException;
    }

    private static final String FILE_PROVIDER_AUTHORITY = "xyz.quaverex.picturejam.fileprovider";
    private static final String CAMERA_FOLDER = "shared";
    private static final String CAMERA_FILE_NAME = "camera-shot.jpg";

    private final Activity activity;
    private final List<Uri> images = new ArrayList<Uri>();
    private int callerParameter;
    private int expectedTotalNumImages = 1;
    private LoadingError error = LoadingError.NO_ERROR;

    public ImageLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The camera app writes its photo here. The folder is the one the app's FileProvider serves.
     */
    private File getCameraFile() {
        return new File(new File(activity.getCacheDir(), CAMERA_FOLDER), CAMERA_FILE_NAME);
    }

    public void setExpectedTotalNumImages(int number) {
        expectedTotalNumImages = number;
    }

    /**
     * Starts the picker or the camera app. The result comes back to the activity's
     * onActivityResult and is handed to processActivityResult. callerParameter (the slot id) comes
     * back with it.
     */
    public void startImageLoading(ImageSource source, int callerParameter, int maxImages) {
        cleanUp();
        Intent intent;
        ActivityCodeMapping.Action action;
        switch (source) {
            case CAMERA: {
                File file = getCameraFile();
                file.getParentFile().mkdirs();
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                action = ActivityCodeMapping.Action.LOAD_FROM_CAMERA;
                break;
            }
            case FILES:
                intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxImages > 1);
                action = ActivityCodeMapping.Action.LOAD_FROM_GALLERY;
                break;
            default:
                Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                content.setType("image/*");
                content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxImages > 1);
                intent = Intent.createChooser(content, activity.getString(R.string.choose_img_source));
                action = ActivityCodeMapping.Action.LOAD_FROM_APP;
        }
        ActivityCodeMapping.startActivityForResult(activity, intent, action, callerParameter);
    }

    /**
     * Takes the images of a picker or camera result. Returns true when at least one image came.
     */
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        images.clear();
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (ActivityCodeMapping.getAction(requestCode) == ActivityCodeMapping.Action.LOAD_FROM_CAMERA) {
            File file = getCameraFile();
            if (file.length() > 0) {
                images.add(Uri.fromFile(file));
            }
        }
        else if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        images.add(clip.getItemAt(i).getUri());
                    }
                }
            }
            else if (data.getData() != null) {
                images.add(data.getData());
            }
        }
        callerParameter = ActivityCodeMapping.getActionParameter(requestCode);
        return !images.isEmpty();
    }

    public boolean isImageAvailable() {
        return !images.isEmpty();
    }

    public int getLoadedImageCount() {
        return images.size();
    }

    public int getCallerParameter() throws BadLoaderStateException {
        if (images.isEmpty()) {
            throw new BadLoaderStateException("No image is loaded");
        }
        return callerParameter;
    }

    private Uri getImage(int index) throws BadLoaderStateException {
        if (index < 0 || index >= images.size()) {
            throw new BadLoaderStateException("No image " + index + " is loaded");
        }
        return images.get(index);
    }

    private static InputStream openImage(ContentResolver resolver, Uri uri) throws IOException {
        InputStream stream = resolver.openInputStream(uri);
        if (stream == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return stream;
    }

    private static boolean isJpeg(byte[] header, int length) {
        return length >= 2 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8;
    }

    public boolean isJpegImageGot(int index) {
        try {
            InputStream stream = openImage(activity.getContentResolver(), getImage(index));
            try {
                byte[] header = new byte[2];
                return isJpeg(header, stream.read(header));
            }
            finally {
                stream.close();
            }
        }
        catch (BadLoaderStateException | IOException e) {
            return false;
        }
    }

    /**
     * Copies an image into a folder as baseName plus ".jpg" for JPEG content or ".png" otherwise.
     */
    public static File copyImage(ContentResolver resolver, Uri uri, File folder, String baseName) throws IOException {
        InputStream input = openImage(resolver, uri);
        try {
            byte[] buffer = new byte[10240];
            int length = input.read(buffer);
            File file = new File(folder, baseName + (isJpeg(buffer, length) ? ".jpg" : ".png"));
            OutputStream output = new FileOutputStream(file);
            try {
                while (length > 0) {
                    output.write(buffer, 0, length);
                    length = input.read(buffer);
                }
            }
            finally {
                output.close();
            }
            return file;
        }
        finally {
            input.close();
        }
    }

    public File makeLocalCopy(String baseName, int index) throws BadLoaderStateException, IOException {
        return copyImage(activity.getContentResolver(), getImage(index), activity.getFilesDir(), baseName);
    }

    /**
     * Decodes a loaded image. When it cannot be read or decoded, getError tells why and an empty
     * 1x1 bitmap comes back, as LoadPhotoTask reports the error only of a bitmap it gets.
     */
    public AndroidBitmap getLoadedBitmap(int index) throws BadLoaderStateException {
        final Uri uri = getImage(index);
        error = LoadingError.NO_ERROR;
        try {
            AndroidBitmap bitmap = decodeSampled(Static.getContext(), new StreamOpener() {
                @Override
                public InputStream open() throws IOException {
                    return openImage(activity.getContentResolver(), uri);
                }
            }, expectedTotalNumImages);
            if (bitmap != null) {
                return bitmap;
            }
            error = LoadingError.UNSUPPORTED_FORMAT;
        }
        catch (IOException e) {
            e.printStackTrace();
            error = LoadingError.UNKNOWN;
        }
        catch (OutOfMemoryError e) {
            error = LoadingError.OUT_OF_MEMORY;
        }
        return AndroidBitmap.createColorBitmap(Static.getContext(), 1, 1);
    }

    public LoadingError getError() {
        return error;
    }

    /**
     * Forgets the loaded images and removes the camera app's photo.
     */
    public void cleanUp() {
        images.clear();
        error = LoadingError.NO_ERROR;
        getCameraFile().delete();
    }

    /**
     * Decodes an image file sampled for a collage of expectedNumImages photos. Null when the file
     * cannot be read or decoded.
     */
    public static AndroidBitmap decodeSampledBitmapFromFile(Beatmup.Context context, final String path, int expectedNumImages) {
        try {
            return decodeSampled(context, new StreamOpener() {
                @Override
                public InputStream open() throws IOException {
                    return new FileInputStream(path);
                }
            }, expectedNumImages);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static android.graphics.Bitmap decode(StreamOpener opener, BitmapFactory.Options options) throws IOException {
        InputStream stream = opener.open();
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        }
        finally {
            stream.close();
        }
    }

    /**
     * The sample size is the largest power of two that keeps the image at least as big as the
     * screen area divided by the expected number of images.
     */
    private static AndroidBitmap decodeSampled(Beatmup.Context context, StreamOpener opener, int expectedNumImages) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(opener, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        long targetPixels = Math.max(1, (long) metrics.widthPixels * metrics.heightPixels / Math.max(1, expectedNumImages));
        options.inSampleSize = 1;
        while ((long) (options.outWidth / (2 * options.inSampleSize)) * (options.outHeight / (2 * options.inSampleSize)) >= targetPixels) {
            options.inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        android.graphics.Bitmap bitmap = decode(opener, options);
        return bitmap == null ? null : new AndroidBitmap(context, bitmap);
    }
}
