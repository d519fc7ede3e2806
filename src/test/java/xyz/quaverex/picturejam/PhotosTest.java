/*
 * Puts photos into slots through the real MainWorkActivity: from the file picker via a slot's
 * menu, from the inline camera, from the device's media store for an autocollage, and back from
 * the saved project. AsyncTask work is run inline and the main looper is pumped, so each load is
 * finished by the time a test asserts. Test images are small JPEGs in the cache directory, the
 * first with an EXIF rotation. A shadow camera and a stub content provider stand in for the
 * hardware and the media store. Static's collage is cleared before each test, and the handler the
 * activity installs is removed after it.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photos into slots from pickers, the inline camera, the device, the project. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /**
     * The controller is kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainWorkActivity> controller;
    private MainWorkActivity a;
    private Collage c;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        Static.setCollage(null);
        // The executor runs each submitted task on the calling thread, so AsyncTask work finishes
        // synchronously before idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override public void execute(Runnable r) { r.run(); }
        });
        controller = Robolectric.buildActivity(MainWorkActivity.class).setup();
        a = controller.get();
        // Slots 0 to 2 of this template all start empty.
        c = Collage.createFromTemplate(a.getFilesDir(), a.getAssets(), Static.getContext(), "simplemodels", "3isacompany");
        a.setNewCollage(c, false, false);
        idle();
    }

    @After
    public void noExitingHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The blank 40x30 bitmap is encoded as JPEG in memory; both the test files and the fake
        // camera use these bytes.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** JPEG files, the first one rotated by 90 degrees in its EXIF. */
    private File[] images(int n) throws Exception {
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            // Files are named img0, img1 and so on in the cache directory.
            files[i] = new File(a.getCacheDir(), "img" + i);
            FileOutputStream out = new FileOutputStream(files[i]);
            out.write(jpeg());
            out.close();
        }
        // The EXIF tag is written after the JPEG bytes, and saveAttributes rewrites the file in
        // place. By the EXIF standard the value 6 asks for a 90-degree turn.
        ExifInterface exif = new ExifInterface(files[0].getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return files;
    }

    /** Opens the file picker for a slot through its menu. */
    private ShadowActivity.IntentForResult request(int slot) {
        a.loadPhotoToSlot(c.getPhotoslot(slot));
        // In the slot's source menu, item 1 is the file picker, and its request is returned with
        // its intent for answering.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Picks the files for a slot through its menu and the file picker. */
    private void pick(int slot, File... files) throws Exception {
        ShadowActivity.IntentForResult request = request(slot);
        // An empty slot lets the picker return several images.
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        answer(request, files);
    }

    /** The picker's answer: the files. */
    private void answer(ShadowActivity.IntentForResult request, File... files) {
        // The first file becomes the clip with an empty label, and each further file is added as
        // another item.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent data = new Intent();
        data.setClipData(clip);
        // The result is delivered against the request's own intent, so the activity can match it
        // to the request code; idle() then runs the load.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void twoPickedImagesFillTheSlotAndTheNextEmptyOne() throws Exception {
        // Two images picked for slot 1: the EXIF-rotated one goes into slot 1, and the second goes
        // to the next empty slot after it.
        pick(1, images(2));
        // Slot 0 lies before the chosen slot and stays empty, so the spare image went into slot 2.
        assertFalse(c.getPhotoslot(0).isPhotoLoaded());
        // The EXIF rotation shows up as the quarter-turn default mapping.
        assertEquals(Photoslot.DefaultMapping.FIT_AND_ROTATE_90,
                Photoslot.getClosestDefaultMapping(c.getPhotoslot(1).getPhotoLayer().getImageTransform()));
        // The second image is stored under slot 2's name, keeping the JPEG extension.
        assertEquals("pslot_img_2.jpg", c.getUserPhotoFileName(c.getPhotoslot(2)));
        assertEquals(a.getString(R.string.img_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foreignRequestCodeIsNoAction() {
        // 9000 is not a request code the app maps, so it yields NO_ACTION.
        assertEquals(ActivityCodeMapping.Action.NO_ACTION, ActivityCodeMapping.getAction(9000));
    }

    @Test
    public void moreImagesThanEmptySlotsAreReported() throws Exception {
        // Four images are offered for three empty slots, so every slot is filled and the extra
        // image is reported.
        pick(0, images(4));
        assertEquals(0, c.getEmptySlotsCount());
        assertEquals(a.getString(R.string.img_load_too_many), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void occupiedSlotTakesOneImageAndTheEmptySlotsTheRest() throws Exception {
        pick(0, images(1));
        ShadowActivity.IntentForResult request = request(0);
        // Once a slot is occupied, its picker request no longer allows multiple images.
        assertFalse(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // a picker that returns more than the one image asked for
        answer(request, images(3));
        assertEquals(0, c.getEmptySlotsCount());
        assertEquals(a.getString(R.string.img_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The camera that last started its preview is kept so the test can feed it frames.
         */
        static JpegCamera last;

        @Implementation
        protected void startPreview() {
            last = this;
            super.startPreview();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture comes back synchronously through the JPEG callback alone; the shutter
            // and raw callbacks are not called.
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void inlineCameraShowsPreviewAndPutsPictureIntoItsSlot() throws Exception {
        // A camera with index 0 is registered and the camera permission granted, so the inline
        // camera can open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Photoslot slot = c.getPhotoslot(0);
        c.selectPhotoslot(0);
        a.loadPhotoToSlot(slot);
        // Menu item 2 starts the inline camera in the slot rather than a picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(slot.isCameraPreview());

        // a red NV21 frame of the default 640x480 preview
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 76);
        for (int i = 640 * 480; i < frame.length; i += 2) {
            frame[i] = (byte) 255;
            frame[i + 1] = 85;
        }
        // Feeding the frame through the preview callback must redraw the slot's photo layer from
        // it.
        JpegCamera.last.invokePreviewCallback(frame);
        int pixel = slot.getPhotoLayer().getBitmap().getBitmap().getPixel(5, 5);
        assertTrue(android.graphics.Color.red(pixel) > 240 && android.graphics.Color.blue(pixel) < 10);

        // takePhoto goes through the shadow's takePicture, which hands back the JPEG bytes and
        // ends the preview.
        a.takePhoto(null);
        assertFalse(slot.isCameraPreview());
        assertTrue(slot.isPhotoLoaded());
        // The captured picture is stored under slot 0's name with the JPEG extension.
        assertEquals("pslot_img_0.jpg", c.getUserPhotoFileName(slot));
    }

    /** The device's media store: image ids 0, 1, 2. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            for (int i = 0; i < 3; i++) cursor.addRow(new Object[] { i });
            return cursor;
        }
    }

    @Test
    public void autocollageFillsATemplateWithPhotosOfTheDevice() throws Exception {
        File[] files = images(3);
        // Each media-store image URI for ids 0 to 2 is bound to one of the JPEG files, so opening
        // the ids the provider lists yields real images.
        for (int i = 0; i < 3; i++) shadowOf(a.getContentResolver()).registerInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), new FileInputStream(files[i]));
        // The provider is registered under the media authority, so media-store queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The autocollage replaces Static's collage with a new one, filled from the three device
        // images.
        a.beginAutocollage(true);
        idle();
        Collage auto = Static.getCollage();
        assertNotSame(c, auto);
        assertTrue(auto.isAutocollageAllowed());
        // The three images fill all three slots of the chosen template.
        assertEquals(3, auto.getSlotCount());
        assertEquals(0, auto.getEmptySlotsCount());
    }

    @Test
    public void savedProjectComesBackWithItsPhotosOnAFreshStart() throws Exception {
        // A single image is picked into slot 2, so only that slot's file and transform are saved.
        pick(2, images(1));
        Photoslot slot = c.getPhotoslot(2);
        Beatmup.Geometry.AffineMapping mapping = slot.getPhotoLayer().getImageTransform();
        // Shifting x gives the saved transform a value that a fresh layout would not produce.
        mapping.x += 0.01f;
        slot.getPhotoLayer().setImageTransform(mapping);
        c.stateSaveImageTransform(slot);
        // The activity is taken through destroy, as when leaving the app.
        controller.pause().stop().destroy();

        // Clearing Static mimics a new process, so the next activity must load the project from
        // disk.
        Static.setCollage(null);
        Robolectric.buildActivity(MainWorkActivity.class).setup();
        idle();
        Collage restored = Static.getCollage();
        assertNotSame(c, restored);
        // The restored slot must keep the shifted x, within 1e-5, and have its photo file loaded
        // again.
        assertEquals(mapping.x, restored.getPhotoslot(2).getPhotoLayer().getImageTransform().x, 1e-5f);
        assertTrue(restored.getPhotoslot(2).isPhotoLoaded());
    }
}
