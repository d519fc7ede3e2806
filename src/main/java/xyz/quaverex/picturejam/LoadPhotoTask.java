/*
 * Loads the images held by an ImageLoader into the collage's photoslots on a background thread,
 * then reports the overall outcome to a callback on the UI thread. doInBackground first picks the
 * target slots from the loader's caller parameter and the collage's empty-slot list. For each
 * image it then makes a local file copy, fetches its bitmap, inserts a clone into the slot under
 * the rendering lock and records the change in the collage state. Any failure clears the success
 * flag and shows a toast posted to the UI thread, and onPostExecute passes that flag to the
 * callback. getMappingFromExif turns a file's EXIF orientation into the slot's initial mapping.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Imaging.PixelFormat;

import android.app.Activity;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.ImageLoader;

/**
 * AsyncTask implementation for loading pictures to the photoslots
 */
public class LoadPhotoTask extends AsyncTask<Void, Void, Void> {

    public interface PhotoLoadedCallback {
        void onPhotoLoadingFinished(boolean noErrors);
    }

    /**
     * Prefix of a local copy's name, followed by the slot id: slot 3 gets "pslot_img_3".
     */
    public static final String PHOTOSLOT_IMAGE = "pslot_img_";
    public static final String BACKGROUND_IMAGE = "bg_image.jpg";

    private final PhotoLoadedCallback callback;
    private final Activity activity;
    private final ImageLoader loader;
    private final RenderingManager renderingManager;
    /**
     * Written in doInBackground and read by onPostExecute; it is set true before the loop and
     * cleared by any failing step.
     */
    private boolean success;

    public LoadPhotoTask(Activity activity, PhotoLoadedCallback callback, ImageLoader imageLoader, RenderingManager renderingManager) throws ImageLoader.BadLoaderStateException {
        this.callback = callback;
        this.activity = activity;
        this.loader = imageLoader;
        this.renderingManager = renderingManager;
        success = false;
    }

    /**
     * doInBackground runs off the UI thread, so the toast is posted through runOnUiThread;
     * stringId must be a string resource.
     */
    private void toast(final int stringId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(stringId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<Photoslot> emptySlots = Static.getCollage().getEmptySlotsList();
        int photoNumLimit = Math.min(loader.getLoadedImageCount(), emptySlots.size());
        // With no empty slots or no images the loop still runs once, so the selected slot alone
        // can take the first image.
        if (photoNumLimit == 0) photoNumLimit = 1;

        success = true;
        int emptySlotsOffset = 0;
        int selectedSlotId = 0;
        try {
            // If the loader cannot report the caller parameter, slot 0 is targeted.
            selectedSlotId = loader.getCallerParameter();
        } catch (ImageLoader.BadLoaderStateException e) { }

        // An occupied selected slot takes the first image on top of the empty slots, which take
        // the rest from the first one on (offset -1, as the selected slot is not in the list).
        if (selectedSlotId < Static.getCollage().getSlotCount() && Static.getCollage().getPhotoslot(selectedSlotId).isPhotoLoaded()) {
            // Example: selected slot 4 is occupied, the empty slots are [2, 5] and there are 3
            // images. The limit goes from min(3, 2) = 2 to max(2, min(3, 3)) = 3, and slots 4, 2
            // and 5 are filled in that order.
            photoNumLimit = Math.max(photoNumLimit, Math.min(loader.getLoadedImageCount(), emptySlots.size() + 1));
            emptySlotsOffset = -1;
        }

        // seeking offset start in the list of empty slots
        if (photoNumLimit > 1 && selectedSlotId < Static.getCollage().getSlotCount()) {
            // When the selected slot is itself empty, the rotation starts at its index, so later
            // images wrap around the list. With empty slots [2, 5, 7], selected slot 5 and 3
            // images, the offset is 1 and slots 5, 7 and 2 are filled.
            for (int j = 0; j < emptySlots.size(); ++j) {
                if (emptySlots.get(j).getPhotoslotID() == selectedSlotId) {
                    emptySlotsOffset = j;
                    break;
                }
            }
        }

        for (int j = 0; j < photoNumLimit; ++j) {
            Photoslot slot = null;
            // A selected id at or beyond the slot count means there is no selected slot, and all
            // images go to empty slots from the offset. When a selected slot exists, offset + j is
            // never negative here because j is at least 1.
            if (j == 0  &&  selectedSlotId < Static.getCollage().getSlotCount()) slot = Static.getCollage().getPhotoslot(selectedSlotId);
            else if (emptySlots.size() > 0) slot = emptySlots.get((emptySlotsOffset + j) % emptySlots.size());
            // No usable slot ends the loop; the surplus check after it can still report too many
            // images.
            if (slot == null) break;

            File res = null;
            try {
                // The copy is made first so that its EXIF orientation can be read and its file
                // name stored in the collage state.
                res = loader.makeLocalCopy(LoadPhotoTask.PHOTOSLOT_IMAGE + Integer.toString(slot.getPhotoslotID()), j);
            } catch (ImageLoader.BadLoaderStateException | java.io.IOException e) {
                e.printStackTrace();
                success = false;
                toast(R.string.img_load_fail_unknown);
                continue;
            }

            // bitmap picking
            AndroidBitmap bmp = null;
            try {
                bmp = loader.getLoadedBitmap(j);
            } catch (ImageLoader.BadLoaderStateException e) {
                e.printStackTrace();
            }

            // error handling
            if (bmp == null) {
                success = false;
                toast(R.string.empty_image_got);
                // The local copy is removed when no bitmap came back, so no file is left behind
                // for this slot.
                if (res != null) res.delete();
                continue;
            }

            // adding bitmap to photoslot
            switch (loader.getError()) {
                case NO_ERROR: {
                    Bitmap loadBmp;
                    // JPEG input is cloned to TripleByte and anything else to QuadByte.
                    if (loader.isJpegImageGot(j)) loadBmp = bmp.clone(PixelFormat.TripleByte);
                    else loadBmp = bmp.clone(PixelFormat.QuadByte);

                    // Only the insertion, which replaces the slot's picture, is bracketed by the
                    // rendering manager's lock.
                    renderingManager.lock();
                    slot.insertPhoto(loadBmp, getMappingFromExif(res), true);
                    renderingManager.unlock();
                    // Face-based alignment uses the original bitmap, so it has to run before that
                    // bitmap is recycled.
                    slot.autoalignByFaceDetection(bmp);
                    Bitmap.recycle(bmp);
                    // The state records the local copy's file name and then the transform left by
                    // insertion and alignment.
                    Static.getCollage().stateAddPhotoToPhotoslot(slot, res.getName());
                    Static.getCollage().stateSaveImageTransform(slot);
                    renderingManager.draw(true);
                    break;
                }

                case OUT_OF_MEMORY: {
                    success = false;
                    toast(R.string.img_load_fail_memory);
                    break;
                }

                case UNSUPPORTED_FORMAT: {
                    success = false;
                    toast(R.string.img_load_fail_unsupported);
                    break;
                }

                default: {
                    success = false;
                    toast(R.string.img_load_fail_unknown);
                }
            }
        }

        // Images beyond the limit were never placed: 5 images and 3 targets leave 2 out and report
        // too many.
        if (loader.getLoadedImageCount() > photoNumLimit) {
            success = false;
            toast(R.string.img_load_too_many);
        }

        // Loader cleanup and GPU garbage recycling run after the loop, whatever each image's
        // outcome.
        loader.cleanUp();
        Static.getCollage().getContext().recycleGPUGarbage();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground; a null callback is allowed.
        if (callback != null) callback.onPhotoLoadingFinished(success);
    }

    /**
     * Only the three rotation values give a rotated fit. Any other orientation, a missing tag, a
     * null file or an unreadable file gives plain FIT.
     */
    public static Photoslot.DefaultMapping getMappingFromExif(File file) {
        if (file != null) {
            try {
                ExifInterface exif = new ExifInterface(file.getCanonicalPath());
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: return Photoslot.DefaultMapping.FIT_AND_ROTATE_90;
                    case ExifInterface.ORIENTATION_ROTATE_180: return Photoslot.DefaultMapping.FIT_AND_ROTATE_180;
                    case ExifInterface.ORIENTATION_ROTATE_270: return Photoslot.DefaultMapping.FIT_AND_ROTATE_270;
                    default: break;
                }
            } catch (IOException e) {
                // suppressing error
            }
        }
        return Photoslot.DefaultMapping.FIT;
    }
}
