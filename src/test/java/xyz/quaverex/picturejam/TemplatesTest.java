package xyz.quaverex.picturejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Beatmup.AndroidBitmap;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Template selection, pack downloads and the custom text collage. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * The activity under test, rebuilt before every test.
     */
    private MainWorkActivity a;
    /**
     * Set only by serve(); stop() shuts it down when present.
     */
    private HttpServer server;

    @Before
    public void start() {
        // Clears the collage kept in Static so each test starts with none.
        Static.setCollage(null);
        // The executor runs each task on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override public void execute(Runnable r) { r.run(); }
        });
        a = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Clears the process-wide default handler and stops the server if one was started.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (server != null) server.stop(0);
    }

    /** New -> the selection page -> the page's call with json -> the result back; the page's url. */
    private String choose(String json) {
        a.newCollageClick(null);
        // The selection page request; its request code routes the result back.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        WebWrapper page = Robolectric.buildActivity(WebWrapper.class, started.intent).setup().get();
        // The page's WebView is the first child of its content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((WebWrapper.PageInterface) shadowOf(view).getJavascriptInterface("app")).select(json);
        // Passes on the result code and intent the page set, as the system would on return.
        a.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The url the page loaded, which tells the offline page from the online one.
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The JSON that the offline page's choice naming key sends. */
    private String offlineChoice(String key) throws Exception {
        // The \A delimiter makes the whole file a single token.
        String html = new Scanner(a.getAssets().open("www/templates.html")).useDelimiter("\\A").next();
        // Matches select( followed by a brace object with no nested braces that contains key;
        // group 1 is the object. For tictactoe this is the first select({...}) whose braces hold
        // that word.
        Matcher m = Pattern.compile("select\\((\\{[^}]*" + key + "[^}]*\\})\\)").matcher(html);
        assertTrue(m.find());
        // Parsing through JSONObject checks that the literal is valid JSON and gives the string
        // the page would send.
        return new JSONObject(m.group(1)).toString();
    }

    /** Serves server/www on the loopback address; its url. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange e) throws IOException {
                // The request path is appended to server/www, relative to the working directory.
                File file = new File("server/www" + e.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // A response length of -1 means no body, so missing files get 404 with an empty
                // response; an empty existing file is also sent with -1.
                e.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                e.getResponseBody().write(body);
                e.close();
            }
        });
        server.start();
        // The url uses the port actually bound.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** As the online page sends its template. */
    private static String onlineChoice(String url) {
        // Always pack extramodels, model duo, version 1, with the given download url.
        return "{\"pack\":\"extramodels\",\"model\":\"duo\",\"version\":\"1\",\"url\":\"" + url + "\"}";
    }

    private void assertToastAndSelectionAgain(int message) {
        // A failed choice must show the given toast and open the selection page again.
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(WebWrapper.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void templateChosenOnOfflinePageIsShown() throws Exception {
        // An offline choice keeps the offline page url; tictactoe has 9 slots.
        assertEquals(a.getString(R.string.offline_page_url), choose(offlineChoice("tictactoe")));
        assertEquals("tictactoe", Static.getCollage().getModel());
        assertEquals(9, Static.getCollage().getPhotoslotCount());
    }

    @Test
    public void newTemplateOverPhotosIsConfirmedAndKeepsThem() throws Exception {
        choose(offlineChoice("tictactoe"));
        Collage old = Static.getCollage();
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Writes the photo file that the state entry below refers to.
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(a.getFilesDir(), "pslot_img_0.png")));
        // Inserting the photo and recording its file in the collage state makes slot 0 count as
        // holding a photo, which brings up the confirmation when the template changes.
        old.getPhotoslot(0).insertPhoto(new AndroidBitmap(Static.getContext(), red), Photoslot.DefaultMapping.FIT, true);
        old.stateAddPhotoToPhotoslot(old.getPhotoslot(0), "pslot_img_0.png");
        choose(offlineChoice("stairway"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed template switch run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stairway", Static.getCollage().getModel());
        // The photo in slot 0 is carried over to the new template.
        assertTrue(Static.getCollage().getPhotoslot(0).isPhotoLoaded());
    }

    @Test
    public void photoPendingForASlotTheNewTemplateLacksIsDroppedAndTheUiComesBack() throws Exception {
        // Starts a gallery pick meant for slot 5.
        ActivityCodeMapping.startActivityForResult(a, new Intent(), ActivityCodeMapping.Action.LOAD_FROM_GALLERY, 5);
        int request = shadowOf(a).getNextStartedActivityForResult().requestCode;
        // The pick returns while slot 5 is still pending.
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///photo.jpg")));
        choose(offlineChoice("stairway"));
        // stairway has 3 slots, so slot 5 does not exist and the pending photo has no place.
        assertEquals(3, Static.getCollage().getPhotoslotCount());
        // The waiting dialog must be closed, or the UI would stay blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backOnSelectionWithNoCollageFinishesApp() {
        a.newCollageClick(null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        WebWrapper page = Robolectric.buildActivity(WebWrapper.class, started.intent).setup().get();
        // Backing out of the page returns its result without a selection.
        page.onBackPressed();
        a.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // With no collage to return to, the app finishes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void packWithUrlIsDownloadedInstalledAndShown() throws Exception {
        // The pack zip is served from server/www/packs and must be unpacked under
        // collage-models/extramodels.
        choose(onlineChoice(serve() + "packs/extramodels.zip"));
        assertEquals("extramodels", Static.getCollage().getPack());
        assertEquals(2, Static.getCollage().getPhotoslotCount());
        assertTrue(new File(a.getFilesDir(), "collage-models/extramodels/models.xml").isFile());
    }

    @Test
    public void failedDownloadAndCorruptPackGoBackToSelection() throws Exception {
        String url = serve();
        choose(onlineChoice(url + "packs/missing.zip"));
        // A missing file answers 404, which counts as a failed download to be retried.
        assertToastAndSelectionAgain(R.string.downld_fail_retry);
        // a file that is no zip: the pack cannot be built
        choose(onlineChoice(url + "templates.html"));
        assertToastAndSelectionAgain(R.string.pack_download_fail);
        // now taken as installed, it fails again and is invalidated
        choose(onlineChoice(url + "templates.html"));
        assertToastAndSelectionAgain(R.string.template_corrupted);
        // After the corrupt pack is invalidated its directory is gone.
        assertFalse(new File(a.getFilesDir(), "collage-models/extramodels").exists());
    }

    @Test
    public void tooNewTemplateAsksToUpdateTheApp() throws Exception {
        // Writes an installed pack whose single model declares xml-version 3.
        File pack = new File(a.getFilesDir(), "collage-models/newpack");
        pack.mkdirs();
        Files.write(new File(pack, "models.xml").toPath(), ("<ph:models xmlns:ph=\"http://quaverex.xyz\" version=\"1\">"
                + "<ph:collage name=\"next\" xml-version=\"3\"/></ph:models>").getBytes("UTF-8"));
        // No url, so the pack is read from the installed directory.
        choose("{\"pack\":\"newpack\",\"model\":\"next\"}");
        // The app-out-of-date title shows that this model's xml-version is one the app does not
        // accept.
        assertEquals(a.getString(R.string.app_outofdate_notification),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    private AlertDialog customTextDialog() throws Exception {
        // The customtextshaped choice opens the text dialog instead of building a collage at once.
        choose(offlineChoice("customtextshaped"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** OKAY, then waits for the builder to show its collage and turn the UI back on. */
    private void create(AlertDialog dialog) throws InterruptedException {
        // Compared by identity, to detect when the builder installs a new collage object.
        Collage before = Static.getCollage();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Up to 600 polls 100 ms apart, about 60 s, until a new collage is set and the waiting
        // dialog is closed.
        for (int i = 0; i < 600 && (Static.getCollage() == before || waiting.isShowing()); i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void customTextGivesSlotPerLetterAndBackgroundSlots() throws Exception {
        AlertDialog dialog = customTextDialog();
        ((EditText) dialog.findViewById(R.id.textTextshapedContent)).setText("HI");
        create(dialog);
        assertEquals("customtextshaped", Static.getCollage().getPack());
        // HI gives one slot per letter, 2 in all.
        assertEquals(2, Static.getCollage().getPhotoslotCount());

        dialog = customTextDialog();
        // The dialog opened again keeps the last text.
        assertEquals("HI", ((EditText) dialog.findViewById(R.id.textTextshapedContent)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinnerTextshapedMode)).setSelection(2);
        create(dialog);
        // Mode index 2 adds BACKGROUND_SLOTS_NUM background slots on top of the 2 letter slots.
        assertEquals(2 + CustomTextshapedBuilder.BACKGROUND_SLOTS_NUM, Static.getCollage().getPhotoslotCount());
    }

    @Test
    public void invalidTextKeepsDialogOpenWithItsError() throws Exception {
        AlertDialog dialog = customTextDialog();
        EditText text = (EditText) dialog.findViewById(R.id.textTextshapedContent);
        // The inputs are one ten-letter line, four one-letter lines, three nine-letter lines and a
        // single space, each paired with the error it must raise.
        Object[][] cases = {{"ABCDEFGHIJ", R.string.textshaped_error_line_too_long},
                {"A\nB\nC\nD", R.string.textshaped_error_too_many_lines},
                {"ABCDEFGHI\nABCDEFGHI\nABCDEFGHI", R.string.textshaped_error_too_long},
                {" ", R.string.textshaped_error_empty}};
        for (Object[] c : cases) {
            text.setText((String) c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // String.valueOf turns a missing error into "null", so a missing error fails the
            // comparison instead of throwing.
            assertEquals(a.getString((Integer) c[1]), String.valueOf(text.getError()));
            // An invalid text leaves the dialog open for correction.
            assertTrue(dialog.isShowing());
        }
    }
}
