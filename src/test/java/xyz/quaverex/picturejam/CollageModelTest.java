/*
 * Builds collages from the bundled template assets and checks the model layer without any UI,
 * apart from the text-shaped builder, which needs an activity. It checks that slots are hit at
 * their centres and that inserted photos cover their slots. It also round-trips a project through
 * Static's save and restore, and installs a zipped template pack. Every test shares the
 * Robolectric application's files directory and one Beatmup context per test instance, and the
 * helpers below wrap the repeated calls. Teardown clears the process-wide exception handler and
 * Static's collage, so neither leaks into the next test.
 */
package xyz.quaverex.picturejam;

import android.app.Application;
import android.app.ProgressDialog;
import android.graphics.RectF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import Beatmup.AndroidBitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import xyz.quaverex.picturejam.Collage.*;

import static org.junit.Assert.*;

/** The collage model: templates, packs, the project file. */
@RunWith(RobolectricTestRunner.class)
public class CollageModelTest {

    /**
     * The Robolectric application supplies the assets the templates are read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Projects are saved, and zipped packs are written, under this private files directory.
     */
    private final File dir = app.getFilesDir();
    /**
     * JUnit makes a new test instance per test method, so each test gets its own Beatmup context.
     */
    private final Beatmup.Context ctx = new Beatmup.Context();

    /**
     * Passes the shared directory, assets and context, so callers name only the pack and the
     * model.
     */
    private Collage build(String pack, String model) throws Exception {
        return Collage.createFromTemplate(dir, app.getAssets(), ctx, pack, model);
    }

    /** Each slot's mask holds its centre and no slot above it covers that. */
    private static void assertSlotsHitAtCentres(Collage c) {
        // For each slot, the layer found at the slot's reference point is mapped back through
        // selectPhotoslot, and it must be that very slot object. A higher layer covering the point
        // would fail the assertSame.
        for (int i = 0; i < c.getSlotCount(); i++) {
            Point p = c.getPhotoslot(i).getReferencePoint();
            assertSame(c.getPhotoslot(i), c.selectPhotoslot(c.getScene().getLayer(p.x, p.y)));
        }
    }

    /** The slot's photo, turned by quarters, covers the slot. */
    private static void assertCovers(Photoslot s) {
        AffineMapping t = s.getPhotoLayer().getImageTransform();
        // The photo is taken as one unit wide and h units tall; a 40x30 bitmap gives h = 0.75.
        float h = (float) s.getPhotoLayer().getBitmap().getHeight() / s.getPhotoLayer().getBitmap().getWidth();
        // The box starts as the mapped corner (0,0) alone and is then grown to the mapped opposite
        // corner. Under a quarter-turn rotation these two corners still span the axis-aligned box,
        // in whichever order their coordinates fall.
        RectF box = new RectF(t.mapX(0, 0), t.mapY(0, 0), t.mapX(0, 0), t.mapY(0, 0));
        box.union(t.mapX(1, h), t.mapY(1, h));
        RectF slot = new RectF(s.getBounds());
        // The slot is shrunk slightly, so an exact fit that float rounding misses by a hair still
        // counts as covering.
        slot.inset(1e-4f, 1e-4f);
        assertTrue(box.contains(slot));
    }

    private static byte[] asset(String name) throws Exception {
        // The path is relative to the process's working directory, so the assets are read straight
        // from the source tree.
        return Files.readAllBytes(Paths.get("src/main/assets/collage-models/simplemodels", name));
    }

    @After
    public void noExitingHandler() {
        // The activity under test can install a default handler, and clearing it keeps it from
        // acting in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Static.setCollage(null);
    }

    @Test
    public void simplemodelsBuildWithTheirSlots() throws Exception {
        // These arrays are parallel, with counts[k] the slot count of models[k]; after the loop, c
        // holds the last model built, tictactoe.
        String[] models = {"stairway", "3isacompany", "teamof6", "tictactoe"};
        int[] counts = {3, 3, 6, 9};
        Collage c = null;
        for (int k = 0; k < models.length; k++) {
            c = build("simplemodels", models[k]);
            assertEquals(counts[k], c.getSlotCount());
            assertSlotsHitAtCentres(c);
        }
        // tictactoe: the frame around its slots is no slot
        assertEquals(20f / 900, c.getPhotoslot(0).getBounds().left, 5f / 900);
        assertNull(c.selectPhotoslot(c.getScene().getLayer(10f / 900, 10f / 900)));
    }

    @Test
    public void customTextPackHasASlotPerLetter() throws Exception {
        // A fully set-up activity is needed by the builder and by the progress dialog it is
        // handed.
        MainWorkActivity a = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        CustomTextshapedBuilder b = new CustomTextshapedBuilder(a, Static.getContext());
        b.setProgressDialog(new ProgressDialog(a));
        b.setDecoration(CustomTextshapedBuilder.ForegroundDecoration.CONFETTI);
        b.setText("HI", CustomTextshapedBuilder.PhotoMappingMode.LETTERS);
        // process() leaves its result in Static, which is why the collage is read from there and
        // not returned.
        b.process();
        Collage c = Static.getCollage();
        assertEquals("customtextshaped", c.getPack());
        // In LETTERS mode the text "HI" yields one slot per letter, so two.
        assertEquals(2, c.getSlotCount());
        assertSlotsHitAtCentres(c);
        assertNotNull(c.stateGetColorization());
        // upright, the scaled letters are centred: as much room left of H as right of I
        b.setShaky(false);
        b.process();
        c = Static.getCollage();
        assertEquals(c.getPhotoslot(0).getBounds().left, 1 - c.getPhotoslot(1).getBounds().right, 4f / 1920);
    }

    @Test
    public void projectWithPhotoSurvivesSaveAndRestore() throws Exception {
        Collage c = build("simplemodels", "3isacompany");
        Photoslot slot = c.getPhotoslot(1);
        AndroidBitmap photo = AndroidBitmap.createColorBitmap(ctx, 40, 30);
        // A 40x30 landscape photo is put in with a quarter turn, so after rotation it is taller
        // than wide.
        slot.insertPhoto(photo, Photoslot.DefaultMapping.FIT_AND_ROTATE_90, false);
        slot.autoalignByFaceDetection(photo);
        assertCovers(slot);
        AffineMapping t = slot.getPhotoLayer().getImageTransform();
        // The square root of the determinant is the transform's uniform scale. It must equal the
        // slot's minimum zoom, so face alignment on a plain bitmap leaves the photo at the
        // smallest zoom that still covers the slot.
        assertEquals(slot.getMinZoom(), Math.sqrt(t.det()), 1e-4);

        // The vertical shift gives the saved transform a value that differs from the default, so
        // the exact comparison after restore proves it was stored.
        t.y += 0.01f;
        slot.getPhotoLayer().setImageTransform(t);
        // The file name, transform and adjustment are recorded in the collage's state before
        // saving. saveCollageXml writes Static's collage, which is why setCollage comes first.
        c.stateAddPhotoToPhotoslot(slot, "pslot_img_1.png");
        c.stateSaveImageTransform(slot);
        c.stateSaveCollageAdjustment("brightness", 0.3f);
        new Colorizer(ctx, app.getAssets(), dir).apply(c, Colorizer.Mode.BLUE_WATER);
        Static.setCollage(c);
        Static.saveCollageXml(dir);

        // restoreCollageXml returns the saved XML, and createFromState rebuilds a new collage from
        // it.
        Collage r = Collage.createFromState(dir, app.getAssets(), ctx, Static.restoreCollageXml(dir));
        assertEquals("3isacompany", r.getModel());
        // Slot 0 never had a photo, so no file name is recorded for it.
        assertNull(r.getUserPhotoFileName(r.getPhotoslot(0)));
        assertEquals("pslot_img_1.png", r.getUserPhotoFileName(r.getPhotoslot(1)));
        AffineMapping rt = r.stateGetImageTransform(r.getPhotoslot(1));
        assertEquals(t.y, rt.y, 0);
        // The shift alone does not change the rotation, so the nearest default mapping is still
        // the quarter turn.
        assertEquals(Photoslot.DefaultMapping.FIT_AND_ROTATE_90, Photoslot.getClosestDefaultMapping(rt));
        assertEquals(0.3f, r.stateGetCollageAdjustment("brightness", -1), 0);
        // The background pixel is compared as an exact ARGB value after the colorizer ran before
        // saving.
        assertEquals(0xFF2A6FBF, r.getBackgroundLayer().getBitmap().getBitmap().getPixel(5, 5));

        // the crash dialog's fresh process has no collage and keeps the saved project
        String saved = Static.restoreCollageXml(dir);
        // Saving with no collage in Static must leave the file on disk unchanged, which is what
        // lets a fresh process keep the previous project.
        Static.setCollage(null);
        Static.saveCollageXml(dir);
        assertEquals(saved, Static.restoreCollageXml(dir));
    }

    @Test
    public void swappedPhotosCoverTheirNewSlotsAndNullRemoves() throws Exception {
        Collage c = build("simplemodels", "stairway");
        // p is landscape and q is portrait, so each swap moves a photo into a slot with a
        // different mapping.
        AndroidBitmap p = AndroidBitmap.createColorBitmap(ctx, 40, 30), q = AndroidBitmap.createColorBitmap(ctx, 30, 40);
        c.getPhotoslot(0).insertPhoto(p, Photoslot.DefaultMapping.FIT, false);
        c.getPhotoslot(2).insertPhoto(q, Photoslot.DefaultMapping.FIT_AND_ROTATE_270, false);
        // After the swap slot 0 holds q and slot 2 holds p, and both must be refitted to cover
        // their new slots.
        c.getPhotoslot(2).swapPhotos(c.getPhotoslot(0));
        assertSame(q, c.getPhotoslot(0).getPhotoLayer().getBitmap());
        assertCovers(c.getPhotoslot(0));
        assertCovers(c.getPhotoslot(2));
        // Swapping with empty slot 1 moves q there and leaves slot 0 with nothing.
        c.getPhotoslot(0).swapPhotos(c.getPhotoslot(1));
        assertCovers(c.getPhotoslot(1));
        assertFalse(c.getPhotoslot(0).isPhotoLoaded());
        c.getPhotoslot(2).swapPhotos(null);
        assertNull(c.getPhotoslot(2).getPhotoLayer().getBitmap());
        // Slot 0 was emptied by the second swap and slot 2 by the null swap, so two of the three
        // slots are empty.
        assertEquals(2, c.getEmptySlotsCount());
    }

    @Test
    public void zippedPackInstallsAtItsVersionAndTooNewTemplateIsRefused() throws Exception {
        File zip = new File(dir, "extra.zip");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        // Only tictactoe's xml-version attribute is raised from 2 to 3 in the pack's model list.
        String models = new String(asset("models.xml"), "UTF-8").replace("\"tictactoe\" xml-version=\"2\"", "\"tictactoe\" xml-version=\"3\"");
        // Only the stairway image and the background are packed, alongside the edited model list.
        String[] names = {"models.xml", "stairway.png", "bg.png"};
        for (String name : names) {
            // Every entry sits in an "extra/" folder, the same name later passed as the pack name.
            z.putNextEntry(new ZipEntry("extra/" + name));
            z.write(name.equals("models.xml") ? models.getBytes("UTF-8") : asset(name));
        }
        z.close();

        TemplateManager tm = new TemplateManager(app);
        // isPackUpToDate is false before the pack is installed. After parseZip it holds for
        // version 2 but not for 3.
        assertFalse(tm.isPackUpToDate("extra", 2));
        tm.parseZip(zip.getPath(), "extra", true);
        assertTrue(tm.isPackUpToDate("extra", 2));
        assertFalse(tm.isPackUpToDate("extra", 3));
        assertEquals(3, build("extra", "stairway").getSlotCount());
        // Building tictactoe must throw InsufficientVersion, since its template now asks for
        // version 3; reaching fail() means the build went through.
        try {
            build("extra", "tictactoe");
            fail();
        } catch (XML.InsufficientVersion expected) {
        }
        tm.invalidatePack("extra");
        // Once invalidated, the pack counts as out of date even for version 1.
        assertFalse(tm.isPackUpToDate("extra", 1));
    }
}
