/*
 * Launches MainWorkActivity with the package's launcher intent on a 360x640 dp xhdpi screen with
 * native graphics, grants whatever permissions the activity requested, and records what the first
 * screen shows. settle() runs before and after the grant so that posted work finishes. The drawn
 * window is saved as target/start-screenshot.png, and one printed line gives the displayed flipper
 * child, the collage, the granted permissions, the help overlay, the dialog state and the latest
 * toast. Nothing is asserted, so the test fails only if a step throws.
 */
package xyz.quaverex.picturejam;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The start: the app launched as by the launcher, its screen saved and described. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainWorkActivity a = Robolectric.buildActivity(MainWorkActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle();
        // Null when the activity requested nothing; then perms is empty and the grant step is
        // skipped.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        String[] perms = asked == null ? new String[0] : asked.requestedPermissions;
        if (perms.length > 0) {
            shadowOf(app).grantPermissions(perms);
            // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
            // is reported as granted.
            a.onRequestPermissionsResult(asked.requestCode, perms, new int[perms.length]);
            settle();
        }
        View decor = a.getWindow().getDecorView();
        // The decor's size comes from the configured screen qualifiers.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // A relative path resolved against the working directory; a missing target directory makes
        // this throw.
        FileOutputStream out = new FileOutputStream("target/start-screenshot.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        xyz.quaverex.picturejam.Collage.Collage c = Static.getCollage();
        android.widget.Toast t = ShadowToast.getLatestToast();
        // A tip toast carries a custom view whose text is read from textTipToastMessage; a plain
        // toast falls back to its own text.
        View tip = t == null ? null : t.getView();
        System.out.println("Start: screen " + ((ViewFlipper) a.findViewById(R.id.viewFlipperMainAlignRate)).getDisplayedChild()
                + ", collage " + (c == null ? "none" : c.getPack() + "/" + c.getModel() + " of " + c.getPhotoslotCount() + " slots")
                + ", allowed " + String.join(" ", perms) + ", help overlay "
                + a.findViewById(R.id.helpOverlay).isShown() + ", dialog "
                + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) + ", last toast: "
                + (tip != null ? ((TextView) tip.findViewById(R.id.textTipToastMessage)).getText() : ShadowToast.getTextOfLatestToast()));
    }

    private static void settle() throws InterruptedException {
        // Thirty rounds that idle and then sleep 100 ms, about 3 s in all.
        for (int i = 0; i < 30; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
    }
}
