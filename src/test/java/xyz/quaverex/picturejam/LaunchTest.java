/*
 * Starts MainWorkActivity with the launcher's own intent and checks what a first or fresh start
 * does. It installs the exception handler, shows the main fragment with the first flipper page,
 * and asks to read photos. With an unreadable project it falls back to the default template and a
 * hint, and the project is restored on the next start. The help overlay keeps showing until its
 * checkbox is ticked. Static's collage is cleared before each test and before each relaunch to
 * mimic a new process, and the handler the activity installs is removed afterwards.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import xyz.quaverex.picturejam.Collage.Collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Launching with getLaunchIntentForPackage gives the activity the same intent the launcher
     * would. setup() drives it through create, start and resume.
     */
    private static ActivityController<MainWorkActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainWorkActivity> c = Robolectric.buildActivity(MainWorkActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The main looper is pumped 20 times with 50 ms pauses, so start-up work posted back to it
        // completes.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** A project file that cannot be read. */
    private static void breakProject() throws Exception {
        // The truncated XML is written as project.xml, so reading the saved project fails on
        // start.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "project.xml"));
        out.write("<broken".getBytes());
        out.close();
    }

    @Before
    public void newProcess() {
        Static.setCollage(null);
    }

    @After
    public void noExitingHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void firstStartShowsMainScreenAndAsksToReadPhotos() throws Exception {
        MainWorkActivity a = launch().get();
        // The activity installs ExceptionHandler as the process-wide default, which teardown
        // removes again.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainWorkActivityFragment);
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.viewFlipperMainAlignRate)).getDisplayedChild());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // refused: the default template instead of an autocollage
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.message_files_permission_revoked), ShadowToast.getTextOfLatestToast());
        assertEquals("simplemodels", Static.getCollage().getPack());
    }

    @Test
    public void unreadableProjectGivesDefaultTemplateWithHintThenSavedProjectIsRestored() throws Exception {
        breakProject();
        ActivityController<MainWorkActivity> first = launch();
        Collage shown = Static.getCollage();
        assertEquals("simplemodels", shown.getPack());
        // The hint arrives as a custom toast view, so its text is read from the view rather than
        // from getTextOfLatestToast.
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textTipToastMessage);
        assertEquals(first.get().getString(R.string.starter_hint), tip.getText().toString());

        // The first activity is taken down fully before Static is cleared, mimicking the process
        // ending.
        first.pause().stop().destroy();
        Static.setCollage(null);
        launch();
        // A different collage object with the same model shows the project was read back from
        // disk, not reused from memory.
        assertNotSame(shown, Static.getCollage());
        assertEquals(shown.getModel(), Static.getCollage().getModel());
    }

    @Test
    public void helpOverlayShowsUntilDoNotShowAgainIsTickedAndClosed() throws Exception {
        breakProject();
        MainWorkActivity a = launch().get();
        // With the project broken, the overlay is shown on each of these launches until the
        // checkbox is ticked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.helpOverlay).getVisibility());
        a.findViewById(R.id.buttonCloseHelp).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.helpOverlay).getVisibility());

        Static.setCollage(null);
        a = launch().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.helpOverlay).getVisibility());
        // Only ticking the checkbox before closing keeps the overlay hidden on the next launch.
        a.findViewById(R.id.helpCheckbox).performClick();
        a.findViewById(R.id.buttonCloseHelp).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.helpOverlay).getVisibility());

        Static.setCollage(null);
        a = launch().get();
        assertEquals(View.GONE, a.findViewById(R.id.helpOverlay).getVisibility());
    }
}
