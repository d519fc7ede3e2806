/*
 * Drives MainWorkActivity under Robolectric with a three-slot collage. Slots 0 and 1 hold
 * one-colour photos, red and blue, stored under the names the app itself uses, and slot 2 is
 * empty. It checks the export screen's save, share, preferred-app, mail and layout-export actions,
 * the align screen's drag, apply, cancel and auto-align, and touch gestures on the collage view.
 * Tests find colours with the red() helpers and turn slot bounds into pixel positions, because
 * bounds are fractions of the collage width. idle() pumps the main looper with real pauses, so
 * posted and background work finishes before the assertions.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Geometry.AffineMapping;
import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gestures on the collage view, the align screen, export. */
@RunWith(RobolectricTestRunner.class)
public class ExportAlignTest {

    /**
     * This is the set-up activity, created fresh for each test in start().
     */
    private MainWorkActivity a;
    /**
     * This is the collage installed into the activity; the tests read its slots directly.
     */
    private Collage c;

    private static void idle() throws Exception {
        // There are 20 rounds, each of which runs the main looper and then sleeps 50 ms, about one
        // second in all. The sleep sits in the for-update clause, so it follows each idle.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        // Clearing Static's collage first keeps the activity's setup from picking up a collage
        // left by an earlier test.
        Static.setCollage(null);
        a = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        c = Collage.createFromTemplate(a.getFilesDir(), a.getAssets(), Static.getContext(), "simplemodels", "3isacompany");
        a.setNewCollage(c, false, false);
        photo(0, 0xFFFF0000);
        photo(1, 0xFF0000FF);
        // The view is fully redrawn and the looper pumped, so the collage view and its preview
        // transform are ready for touches and exports.
        a.getRenderingManager().completeRedraw();
        idle();
    }

    @After
    public void noExitingHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A photo of one colour in a slot, stored as the app stores it. */
    private void photo(int slot, int color) throws Exception {
        // The bitmap is 40x30 and filled with one colour, so any of its pixels can be tested.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The PNG is written to the app's private files under the name the state records, so
        // file-level checks later read this exact image.
        String name = "pslot_img_" + slot + ".png";
        FileOutputStream out = a.openFileOutput(name, 0);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Photoslot s = c.getPhotoslot(slot);
        s.insertPhoto(new AndroidBitmap(Static.getContext(), b), Photoslot.DefaultMapping.FIT, false);
        // The file name and the FIT transform go into the collage's state, as they would when a
        // user picks a photo.
        c.stateAddPhotoToPhotoslot(s, name);
        c.stateSaveImageTransform(s);
    }

    private static boolean red(int pixel) {
        // In an ARGB int, bits 16 to 23 are red and the low byte is blue; green is not checked.
        // For 0xFFFF0000 red is 255 and blue 0, so it passes; for 0xFF0000FF red is 0, so it
        // fails.
        return (pixel >> 16 & 255) > 200 && (pixel & 255) < 60;
    }

    private static Bitmap decode(File file) throws Exception {
        return BitmapFactory.decodeStream(new FileInputStream(file));
    }

    private static boolean red(File file) throws Exception {
        // The pixel (20,15) is the centre of the 40x30 photos.
        return red(decode(file).getPixel(20, 15));
    }

    /** The image an intent carries. */
    private Bitmap image(Intent intent) throws Exception {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must travel as a content URI and is decoded through the content resolver, not
        // from a file path.
        assertEquals("content", uri.getScheme());
        return BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri));
    }

    @Test
    public void exportShowsCollageThenSavesSharesAndMails() throws Exception {
        // The write permission is granted before exporting, so saving into the public Pictures
        // folder can go ahead.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.flipViewClick(a.findViewById(R.id.buttonExport));
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.finalImageView)).getDrawable()).getBitmap();
        RectF r = c.getPhotoslot(0).getBounds();
        // Bounds are fractions of the width, so y is scaled by the width as well. For example, a
        // centre at (0.25, 0.5) in a 1000-pixel-wide collage is pixel (250, 500).
        int x = (int) (r.centerX() * c.getWidth()), y = (int) (r.centerY() * c.getWidth());
        assertTrue(red(shown.getPixel(x, y)));

        a.saveButtonClick(null);
        File[] saved = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), a.getString(R.string.export_folder_name)).listFiles();
        assertEquals(shown.getWidth(), decode(saved[0]).getWidth());

        a.shareButtonClick(null);
        // Sharing starts a chooser, so the real send intent is unwrapped from its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.outgoing_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(shown.getHeight(), image(send).getHeight());

        View whatsapp = a.findViewById(R.id.whatsappButton);
        // No activity can take the preferred-app share yet, so only an error toast appears.
        a.shareToPreferredAppsClick(whatsapp);
        assertEquals(a.getString(R.string.sharing_error_message), ShadowToast.getTextOfLatestToast());
        ComponentName app = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
        a.shareToPreferredAppsClick(whatsapp);
        // This time the intent names the target package directly instead of going through a
        // chooser, and it carries the same image, red at slot 0's centre.
        send = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(red(image(send).getPixel(x, y)));

        a.sendEmail(null);
        // Mail also goes through a chooser; its first recipient must be the support address, with
        // the image attached.
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.support_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(image(send));

        a.exportLayoutButtonClick(a.findViewById(R.id.buttonContactSupport2));
        // The platform defines -3 as the dialog's neutral button; the resulting intent is only
        // started after the looper is pumped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-3).performClick();
        idle();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith(a.getPackageName()));
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are the same, and the event goes straight to the view's
        // dispatch. Recycling afterwards returns the event to the platform pool.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags on the aligning view by dx px, auto-aligns when asked, then applies or cancels. */
    private AffineMapping align(int dx, boolean auto, boolean apply) throws Exception {
        // Slot 0 is selected first, since aligning works on the selected slot.
        c.selectPhotoslot(0);
        a.startAligning();
        // The looper is pumped so the aligning view is laid out and has a size before its centre
        // is computed.
        idle();
        View view = a.findViewById(R.id.photoAligningImageView);
        float x = view.getWidth() / 2, y = view.getHeight() / 2;
        // The drag is purely horizontal: down at the centre, then a move and release dx pixels to
        // the right.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(view, MotionEvent.ACTION_UP, x + dx, y);
        if (auto) a.autoAlignButtonClick(null);
        // The apply button applies, while any other view, here the aligning view itself, cancels.
        a.aligningFinishedClick(apply ? a.findViewById(R.id.buttonApplyAlign) : view);
        return c.getPhotoslot(0).getPhotoLayer().getImageTransform();
    }

    @Test
    public void alignApplyMovesThePhotoCancelLeavesItAutoAlignCentresIt() throws Exception {
        AffineMapping before = c.getPhotoslot(0).getPhotoLayer().getImageTransform();
        // Each call starts from the state the previous one left. A zero drag then apply, and a
        // 50-pixel drag then cancel, must both leave x unchanged.
        assertEquals(before.x, align(0, false, true).x, 1e-4f);
        assertEquals(before.x, align(50, false, false).x, 1e-4f);
        // A 50-pixel drag that is applied must move the photo right by more than 1e-3 of the
        // width.
        AffineMapping after = align(50, false, true);
        assertTrue(after.x > before.x + 1e-3f);
        // Auto-align, started from the moved photo, must bring x back to where FIT first placed
        // it.
        assertEquals(before.x, align(0, true, true).x, 1e-4f);
    }

    /** Touches the collage view at a slot's centre. */
    private void touch(int action, int slot) {
        View display = a.findViewById(R.id.collageView);
        // The preview transform maps collage fractions to view coordinates that are also fractions
        // of the width. Multiplying by the display width gives pixels.
        AffineMapping preview = a.getRenderingManager().getCollagePreviewLayer().getTransform();
        RectF r = c.getPhotoslot(slot).getBounds();
        float w = display.getWidth();
        touch(display, action, w * preview.mapX(r.centerX(), r.centerY()), w * preview.mapY(r.centerX(), r.centerY()));
    }

    /** A tap on a slot, or a hold-drag to another slot. */
    private void press(int from, int to) {
        touch(MotionEvent.ACTION_DOWN, from);
        if (from != to) {
            // Advancing the main looper by one second of virtual time lets a hold register before
            // the finger moves to the target slot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            touch(MotionEvent.ACTION_MOVE, to);
        }
        touch(MotionEvent.ACTION_UP, to);
    }

    @Test
    public void holdDragSwapsPhotosAndFilesAndTapOnEmptySlotOpensSourceMenu() throws Exception {
        press(0, 1);
        // After a hold-drag from slot 0 to slot 1 the red photo sits in slot 1 and no longer in
        // slot 0.
        assertTrue(red(c.getPhotoslot(1).getPhotoLayer().getBitmap().getBitmap().getPixel(1, 1)));
        assertFalse(red(c.getPhotoslot(0).getPhotoLayer().getBitmap().getBitmap().getPixel(1, 1)));
        // The files recorded for each slot swap too, so the red PNG is now stored under slot 1's
        // name.
        assertTrue(red(new File(a.getFilesDir(), c.getUserPhotoFileName(c.getPhotoslot(1)))));
        assertFalse(red(new File(a.getFilesDir(), c.getUserPhotoFileName(c.getPhotoslot(0)))));

        // A tap on empty slot 2 must open the five-item source menu and make slot 2 the selected
        // slot.
        press(2, 2);
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        assertSame(c.getPhotoslot(2), c.getSelectedPhotoslot());
    }
}
