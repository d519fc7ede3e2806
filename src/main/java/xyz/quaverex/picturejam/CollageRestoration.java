package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Imaging.PixelFormat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.Collections;
import java.util.List;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.ImageLoader;

/**
 * Puts a collage on the main screen: the saved project (Collage.createFromState brings back its
 * template, adjustments and colours) with its photos and their mappings, or an autocollage of the
 * device's most recent photos in a template that allows it. The photos are loaded in the
 * background with the UI off; the collage is shown at the end.
 */
public class CollageRestoration {

    private static final String AUTOCOLLAGE_PACK = "simplemodels";

    /**
     * Restores projectXml, or makes an autocollage when it is null (the caller checks the storage
     * permission). A project that cannot be read throws at once.
     */
    public static void start(final MainWorkActivity activity, String projectXml) {
        final Collage restored;
        if (projectXml != null) {
            try {
                restored = Collage.createFromState(activity.getFilesDir(), activity.getAssets(), Static.getContext(), projectXml);
            }
            catch (Exception e) {
                throw new RuntimeException("Unable to restore the project", e);
            }
        }
        else {
            restored = null;
        }

        (new AsyncTask<Void, Void, Collage>() {
            @Override
            protected void onPreExecute() {
                activity.setUIActionsEnabledInMainView(false);
            }

            @Override
            protected Collage doInBackground(Void... voids) {
                if (restored != null) {
                    restorePhotos(activity, restored);
                    return restored;
                }
                return makeAutocollage(activity);
            }

            @Override
            protected void onPostExecute(Collage collage) {
                if (collage == null) {
                    // no photo to make an autocollage of
                    activity.loadDefaultCollageModel();
                    activity.showTipToastMessage(activity.getString(R.string.starter_hint));
                    return;
                }
                activity.setNewCollage(collage, false, false);
                activity.reapplyCollageAdjustments(collage);
            }
        }).execute();
    }

    /**
     * JPEG files carry no alpha, so three bytes per pixel are enough for them.
     */
    private static Bitmap toSlotFormat(AndroidBitmap bitmap, String fileName) {
        String locase = fileName.toLowerCase();
        return bitmap.clone(locase.endsWith(".jpg") || locase.endsWith(".jpeg") ? PixelFormat.TripleByte : PixelFormat.QuadByte);
    }

    private static void restorePhotos(MainWorkActivity activity, Collage collage) {
        for (int i = 0; i < collage.getPhotoslotCount(); i++) {
            Photoslot slot = collage.getPhotoslot(i);
            String fileName = collage.getUserPhotoFileName(slot);
            if (fileName != null) {
                try {
                    File file = new File(activity.getFilesDir(), fileName);
                    AndroidBitmap androidBitmap = ImageLoader.decodeSampledBitmapFromFile(Static.getContext(), file.getAbsolutePath(), collage.getPhotoslotCount());
                    slot.insertPhoto(toSlotFormat(androidBitmap, fileName), Photoslot.DefaultMapping.FIT, false);
                    Bitmap.recycle(androidBitmap);
                    AffineMapping mapping = collage.stateGetImageTransform(slot);
                    if (mapping != null) {
                        slot.getPhotoLayer().setImageTransform(mapping);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks at random a template that allows autocollage and whose slots can all be filled, else
     * the one with the fewest slots. Null when the pack has none.
     */
    private static Collage chooseTemplate(MainWorkActivity activity, int photoCount) {
        List<String> models;
        try {
            models = Collage.getModelNames(activity.getFilesDir(), activity.getAssets(), AUTOCOLLAGE_PACK);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Collections.shuffle(models);

        Collage smallest = null;
        for (String model : models) {
            try {
                Collage template = Collage.createFromTemplate(activity.getFilesDir(), activity.getAssets(), Static.getContext(), AUTOCOLLAGE_PACK, model);
                if (template.isAutocollageAllowed()) {
                    if (template.getSlotCount() <= photoCount) {
                        return template;
                    }
                    if (smallest == null || template.getSlotCount() < smallest.getSlotCount()) {
                        smallest = template;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return smallest;
    }

    /**
     * Fills a template with the most recent photos of the device. Null when there is no photo or
     * no template.
     */
    private static Collage makeAutocollage(MainWorkActivity activity) {
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            Collage collage = cursor.getCount() > 0 ? chooseTemplate(activity, cursor.getCount()) : null;
            for (int i = 0; collage != null && i < collage.getSlotCount() && cursor.moveToNext(); i++) {
                Photoslot slot = collage.getPhotoslot(i);
                try {
                    File file = ImageLoader.copyImage(resolver,
                            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)),
                            activity.getFilesDir(), LoadPhotoTask.PHOTOSLOT_IMAGE + Integer.toString(slot.getPhotoslotID()));
                    AndroidBitmap androidBitmap = ImageLoader.decodeSampledBitmapFromFile(Static.getContext(), file.getAbsolutePath(), collage.getPhotoslotCount());
                    slot.insertPhoto(toSlotFormat(androidBitmap, file.getName()), LoadPhotoTask.getMappingFromExif(file), true);
                    slot.autoalignByFaceDetection(androidBitmap);
                    Bitmap.recycle(androidBitmap);
                    collage.stateAddPhotoToPhotoslot(slot, file.getName());
                    collage.stateSaveImageTransform(slot);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return collage;
        }
        finally {
            cursor.close();
        }
    }
}
