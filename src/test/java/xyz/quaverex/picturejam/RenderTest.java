/*
 * Drives MainWorkActivity under Robolectric and checks rendering by drawing the collageView into
 * an ARGB bitmap and comparing pixel arrays taken before and after each action. Every test starts
 * from the teamof6 template of the simplemodels pack, loaded through collage(), after the collage
 * held in Static is cleared. The slider tests set progress directly and expect the pixels to
 * change. The project test saves the state XML, loads a fresh template, rebuilds from the saved
 * XML and expects the same pixels and slider positions. The button and task tests poll the latest
 * dialog while idling the main looper until it closes.
 */
package xyz.quaverex.picturejam;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import Beatmup.AndroidBitmap;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Frame and colour sliders, colour buttons, the main screen's task base. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    /**
     * The activity under test, rebuilt before every test.
     */
    private MainWorkActivity a;

    @Before
    public void start() throws Exception {
        // Static holds the collage in a static field that outlives a single test, so it is reset
        // before the activity is built.
        Static.setCollage(null);
        a = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        // Gives every test the same known template to start from.
        collage("teamof6");
    }

    @After
    public void noExitingHandler() {
        // The default handler is process-wide; the failing-task test replaces it, so it is cleared
        // here for the tests that follow.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private Collage collage(String model) throws Exception {
        // Builds a fresh collage from the named template, installs it with both flags of
        // setNewCollage false, then advances the paused main looper by 50 ms so posted layout and
        // redraw work runs before any shot is taken.
        Collage c = Collage.createFromTemplate(a.getFilesDir(), a.getAssets(), Static.getContext(), "simplemodels", model);
        a.setNewCollage(c, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c;
    }

    /** The pixels the collage display shows. */
    private int[] shot() {
        View v = a.findViewById(R.id.collageView);
        // Sized from the view's laid-out size; a view that was never measured would give a zero
        // size, which createBitmap rejects.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        // getPixels fills px row by row with a stride of one bitmap width, so two shots compare
        // element by element with Arrays.equals.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private SeekBar bar(int id) {
        return (SeekBar) a.findViewById(id);
    }

    /** Waits until the task has turned the UI back on, then returns the waiting dialog. */
    private Dialog afterTask() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // Up to 400 polls 25 ms apart, about 10 s; each idle lets the task's completion work
        // posted to the main thread run. The dialog is returned either way, so the caller's
        // assertion reports a timeout.
        for (int i = 0; i < 400 && d.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return d;
    }

    @Test
    public void eachSliderChangesTheRenderedCollage() throws Exception {
        Collage c = Static.getCollage();
        for (int i = 0; i < c.getPhotoslotCount(); i++) {
            // Fills every slot with an opaque reddish 40x30 photo, so frame and colour adjustments
            // have visible content to change.
            AndroidBitmap photo = AndroidBitmap.createColorBitmap(Static.getContext(), 40, 30);
            photo.getBitmap().eraseColor(0xFFC02020);
            c.getPhotoslot(i).insertPhoto(photo, Photoslot.DefaultMapping.FIT, false);
        }
        // Redraws once with the photos in place so the first baseline shot already shows them.
        a.getRenderingManager().completeRedraw();
        int[] ids = {R.id.cornerRoundingSeekBar, R.id.frameThicknessSeekBar, R.id.frameSlopeSeekBar,
                R.id.brightnessAdjustSeekBar, R.id.saturationAdjustSeekBar, R.id.hueAdjustSeekBar};
        for (int id : ids) {
            int[] before = shot();
            // Integer arithmetic: a max of 100 gives 80. This is taken as far enough from each
            // slider's starting position to change the picture.
            bar(id).setProgress(bar(id).getMax() * 4 / 5);
            // The slider's resource entry name is the failure message, naming the slider that left
            // the pixels unchanged.
            assertFalse(a.getResources().getResourceEntryName(id), Arrays.equals(before, shot()));
        }
        // Loading the template again must put corner rounding back to 0 rather than keep the last
        // slider value.
        collage("teamof6");
        assertEquals(0, bar(R.id.cornerRoundingSeekBar).getProgress());
    }

    @Test
    public void adjustmentsComeBackWithTheProject() throws Exception {
        // With a max of 100, brightness goes to 20 and hue to 25, below.
        bar(R.id.brightnessAdjustSeekBar).setProgress(bar(R.id.brightnessAdjustSeekBar).getMax() / 5);
        bar(R.id.hueAdjustSeekBar).setProgress(bar(R.id.hueAdjustSeekBar).getMax() / 4);
        Static.saveCollageXml(a.getFilesDir());
        int[] adjusted = shot();
        collage("teamof6");
        // The fresh template has to look different, otherwise the pixel match after the restore
        // would prove nothing.
        assertFalse(Arrays.equals(adjusted, shot()));

        Collage restored = Collage.createFromState(a.getFilesDir(), a.getAssets(), Static.getContext(),
                Static.restoreCollageXml(a.getFilesDir()));
        a.setNewCollage(restored, false, false);
        // The restored sliders must show the saved values, not the template's defaults.
        assertEquals(bar(R.id.brightnessAdjustSeekBar).getMax() / 5, bar(R.id.brightnessAdjustSeekBar).getProgress());
        assertEquals(bar(R.id.hueAdjustSeekBar).getMax() / 4, bar(R.id.hueAdjustSeekBar).getProgress());
        // The restored project must render pixel for pixel like the adjusted one that was saved.
        assertArrayEquals(adjusted, shot());
    }

    @Test
    public void colourButtonsPaintTheBackgroundAndCloseTheWaitingDialog() throws Exception {
        int[] first = shot();
        collage("3isacompany");
        // Switching to 3isacompany must change the picture, which shows a template switch reaches
        // the display.
        assertFalse(Arrays.equals(first, shot()));
        Bitmap blue = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xFF0000FF);
        // A solid opaque blue JPEG in the files directory; the final background assertion expects
        // buttonCustomBg to show this image.
        FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), "custom-bg.jpg"));
        blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        int[] ids = {R.id.buttonRed, R.id.buttonColorsGreenGrass, R.id.buttonColorsDanger, R.id.buttonCustomBg};
        for (int id : ids) {
            int[] before = shot();
            a.frameColorButtonClick(a.findViewById(id));
            // The waiting dialog is already showing when the click returns, so the colour work
            // finishes later and afterTask waits for it.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(afterTask().isShowing());
            assertFalse(a.getResources().getResourceEntryName(id), Arrays.equals(before, shot()));
        }
        // Reads pixel (1,1) of the background layer after the last button, buttonCustomBg.
        int bg = Static.getCollage().getBackgroundLayer().getBitmap().getBitmap().getPixel(1, 1);
        // JPEG at quality 95 may shift the channels slightly, so thresholds are used instead of
        // equality: for 0xFF0000FF the blue byte is 255, above 200, and the green bits are 0,
        // below 0x4000 (a green value under 64).
        assertTrue(Integer.toHexString(bg), (bg & 0xFF) > 200 && (bg & 0xFF00) < 0x4000);
    }

    @Test
    public void failingTaskStillClosesTheWaitingDialog() throws Exception {
        // Any exception that reaches the top of a thread is dropped, so the task's deliberate
        // failure does not fail the run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) { }
        });
        // A task whose work always throws, to check that the UI is handed back even when
        // processing fails.
        MainLayoutUITask task = new MainLayoutUITask(a) {
            @Override public void process() {
                throw new IllegalStateException();
            }
        };
        task.start();
        assertFalse(afterTask().isShowing());
        // A second start after a failure must also close its dialog, so the failure does not leave
        // the task or the UI stuck.
        task.start();
        assertFalse(afterTask().isShowing());
    }
}
