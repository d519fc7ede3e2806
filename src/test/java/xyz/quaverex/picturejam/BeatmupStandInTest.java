/*
 * Runs under Robolectric, so the Android classes work on the JVM. The first test draws shapes on a
 * bitmap, flood-fills from a seed and checks the traced contour, the effect of the tolerance and
 * the graded border after dilation. The second test opens the main activity with a template
 * collage and sends synthetic two-finger gestures to the collage view, reading the preview layer's
 * transform before and after each one.
 */
package xyz.quaverex.picturejam;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.IntPoint;
import Beatmup.Imaging.FloodFill;
import Beatmup.Imaging.PixelFormat;
import xyz.quaverex.picturejam.Collage.Collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The imaging stand-in: flood fill as the text builder uses it, and a pinch on the collage view. */
@RunWith(RobolectricTestRunner.class)
public class BeatmupStandInTest {

    @After
    public void noExitingHandler() {
        // Clears the process-wide default uncaught-exception handler after each test, so a handler
        // set during one test does not apply to later ones.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void fillTracesBorderTakesToleranceAndDilates() {
        Context ctx = new Context();
        AndroidBitmap img = AndroidBitmap.createColorBitmap(ctx, 40, 30);
        Canvas canvas = new Canvas(img.getBitmap());
        canvas.drawColor(0xFFFFFFFF);
        Paint p = new Paint();
        p.setColor(0xFF000000);
        // Canvas rectangles leave out their right and bottom edges, so the black square covers x
        // 10..19 and y 5..14, and the grey strip covers x 20..21.
        canvas.drawRect(10, 5, 20, 15, p);
        p.setColor(0xFF101010);
        canvas.drawRect(20, 5, 22, 15, p);
        Bitmap mask = new Bitmap(ctx, 40, 30, PixelFormat.BinaryMask);
        List<IntPoint> seeds = new ArrayList<>();
        seeds.add(new IntPoint(12, 8));
        FloodFill fill = new FloodFill(ctx);
        fill.setInput(img);
        fill.setSeeds(seeds);
        fill.setOutput(mask);
        fill.setComputeContours(true);
        fill.execute();

        assertEquals(1, fill.getContourCount());
        int[] c = fill.getContour(0);
        Set<Integer> points = new HashSet<>();
        // A 10 by 10 square has 4*10-4 = 36 border pixels, each on column 10 or 19 or row 5 or 14,
        // and consecutive points touch sideways or diagonally.
        for (int i = 0; i < c.length; i += 2) {
            assertTrue(c[i] == 10 || c[i] == 19 || c[i + 1] == 5 || c[i + 1] == 14);
            if (i > 0)  // neighbours in order
                assertEquals(1, Math.max(Math.abs(c[i] - c[i - 2]), Math.abs(c[i + 1] - c[i - 1])));
            // x*100+y gives a distinct key for every pixel of a 40 by 30 image, so 36 keys from 36
            // pairs means that no point repeats.
            points.add(c[i] * 100 + c[i + 1]);
        }
        assertEquals(36, points.size());
        assertEquals(72, c.length);
        assertEquals(1f, mask.getMaskValue(19, 14), 0);
        assertEquals(0f, mask.getMaskValue(20, 8), 0);

        // A tolerance of 16 covers the grey's channel value 0x10, so the strip joins the fill: 12
        // by 10 pixels, 2*12+2*10-4 = 40 points, 80 ints.
        fill.setTolerance(16);
        fill.execute();
        assertEquals(1f, mask.getMaskValue(21, 8), 0);
        assertEquals(80, fill.getContour(0).length);

        Bitmap levels = new Bitmap(ctx, 40, 30, PixelFormat.HexMask);
        fill.setOutput(levels);
        fill.setTolerance(0);
        // With tolerance 0 the fill is the square again; on the graded mask, dilation keeps full
        // level two pixels out (x=8), gives 8/15 at x=7 and nothing at x=5.
        fill.setBorderPostprocessing(FloodFill.BorderMorphology.DILATE, 2, 2);
        fill.execute();
        assertEquals(1f, levels.getMaskValue(8, 8), 0);
        assertEquals(8 / 15f, levels.getMaskValue(7, 8), 1e-3);
        assertEquals(0f, levels.getMaskValue(5, 8), 0);
    }

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Moves two fingers about the collage's centre from d0 to d1 view widths apart; returns the navigation. */
    private static AffineMapping pinch(MainWorkActivity a, float d0, float d1) {
        View v = a.findViewById(R.id.collageView);
        Collage c = Static.getCollage();
        AffineMapping m = a.getRenderingManager().getCollagePreviewLayer().getTransform();
        // The preview's unit is the view width, so mapping the collage centre (0.5, half of height
        // over width) through the navigation and multiplying by w gives its pixel position.
        float w = v.getWidth(), x = w * m.mapX(0.5f, 0.5f * c.getHeight() / c.getWidth());
        float y = w * m.mapY(0.5f, 0.5f * c.getHeight() / c.getWidth());
        // The gaps are in view widths; halving them gives each finger's offset from the centre, so
        // 0.3 on a 1000-pixel view places the fingers at x-150 and x+150.
        d0 *= w / 2;
        d1 *= w / 2;
        touch(v, MotionEvent.ACTION_DOWN, x - d0, y);
        // The second finger's pointer index, 1, goes into the action's index bits, which start at
        // bit 8.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x - d0, y, x + d0, y);
        touch(v, MotionEvent.ACTION_MOVE, x - d1, y, x + d1, y);
        touch(v, MotionEvent.ACTION_POINTER_UP | 1 << 8, x - d1, y, x + d1, y);
        touch(v, MotionEvent.ACTION_UP, x - d1, y);
        m = a.getRenderingManager().getCollagePreviewLayer().getTransform();
        float h = 0.5f * c.getHeight() / c.getWidth();
        // The fingers move symmetrically about the collage centre, so the centre must stay within
        // a pixel of its starting point.
        assertEquals(x, w * m.mapX(0.5f, h), 1);
        assertEquals(y, w * m.mapY(0.5f, h), 1);
        return m;
    }

    @Test
    public void pinchZoomsAboutItsCentreDownToTheFit() throws Exception {
        // Static keeps the collage for the whole process, so it is cleared here to keep a collage
        // from an earlier test out of this one.
        Static.setCollage(null);
        MainWorkActivity a = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        a.setNewCollage(Collage.createFromTemplate(a.getFilesDir(), a.getAssets(), Static.getContext(),
                "simplemodels", "3isacompany"), false, false);
        shadowOf(Looper.getMainLooper()).idle();
        float fit = a.getRenderingManager().getCollagePreviewLayer().getTransform().a11;

        // Moving the fingers from 0.3 to 0.42 widths apart scales by 0.42/0.3 = 1.4, the same on
        // both axes.
        AffineMapping m = pinch(a, 0.3f, 0.42f);
        assertEquals(1.4f * fit, m.a11, 1e-3f);
        assertEquals(m.a11, m.a22, 0);
        // Going from 0.42 to 0.1 apart would scale by about 0.24, to roughly a third of the fit,
        // but the scale is expected to stop at the fit.
        assertEquals(fit, pinch(a, 0.42f, 0.1f).a11, 1e-4f);
    }
}
