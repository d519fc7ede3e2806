package xyz.quaverex.picturejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.GCMessaging.AppGcmListenerService;
import xyz.quaverex.picturejam.GCMessaging.RegistrationIntentService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The Robolectric application, used for preferences, broadcasts and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent map, because the server handler writes from its own thread while the test
     * thread reads.
     */
    private final Map<String, String> posted = new ConcurrentHashMap<>();
    /**
     * Stays null in tests that start no server; stopServer checks for that.
     */
    private HttpServer server;

    /** Starts a server at the app_server_url port answering /config with config and keeping POST bodies. */
    private void startServer(final String config) throws Exception {
        // A fixed port with backlog 0, the system default; if the port is already taken, create
        // throws.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the whole request body byte by byte until end of stream (-1).
                for (int b; (b = in.read()) >= 0; ) body.write(b);
                // Keyed by path alone, so the query string is ignored and a second request to the
                // same path replaces the first body.
                posted.put(ex.getRequestURI().getPath(), body.toString("UTF-8"));
                // Every path gets the same body with status 200 and an exact content length.
                byte[] out = config.getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, freeing port 8765 for the next test.
        if (server != null) server.stop(0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 polls 50 ms apart, about 5 s; the condition is checked once more afterwards so
        // a timeout fails with an assertion.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private MainWorkActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume with the given intent.
        return Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
    }

    /** The link of the first store page (ACTION_VIEW) the activity opened, or null. */
    private static String storeLink(MainWorkActivity activity) {
        // Drains the shadow's queue: intents before the first ACTION_VIEW are consumed and lost,
        // and later ones stay queued for the next call.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        }
        return null;
    }

    private FrameLayout banner(MainWorkActivity activity) {
        return (FrameLayout) activity.findViewById(R.id.adViewMain);
    }

    @Test
    public void startFetchesConfigAndBannerGetsItsId() throws Exception {
        // A config naming banner id banner-7, which the activity is expected to fetch at startup.
        startServer("{\"main-top-banner-id\":\"banner-7\"}");
        final MainWorkActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The banner container gets its AdView child only once the fetched config has arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return banner(activity).getChildCount() == 1; }
        });
        assertEquals("banner-7", ((AdView) banner(activity).getChildAt(0)).getAdUnitId());
        // A successful fetch also marks the stored config as current.
        assertTrue(RemoteAppConfig.getInstance().isUpToDate(app));
    }

    @Test
    public void storedConfigIsUsedAtOnceAndNoneTurnsBannerOff() throws Exception {
        // No server runs here, so the banner setup can only come from the stored config: the id
        // none leaves the container empty, and any other id adds one view at once.
        RemoteAppConfig.getInstance().storeConfig(app, "{\"main-top-banner-id\":\"none\"}");
        assertEquals(0, banner(start(new Intent(Intent.ACTION_MAIN))).getChildCount());
        RemoteAppConfig.getInstance().storeConfig(app, "{\"main-top-banner-id\":\"b2\"}");
        assertEquals(1, banner(start(new Intent(Intent.ACTION_MAIN))).getChildCount());
    }

    @Test
    public void startsWithoutServer() throws Exception {
        MainWorkActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Gives a failed fetch time to finish; afterwards nothing may be stored and no banner
        // shown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RemoteAppConfig.getInstance().hasConfig(app));
        assertEquals(0, banner(activity).getChildCount());
    }

    @Test
    public void installReferrerBroadcastGoesIntoAdFreeStoreLink() {
        // setPackage limits the broadcast to the app's own receivers. The referrer is
        // percent-encoded, with %20 standing for a space.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=mail&utm_campaign=a%20b"));
        shadowOf(Looper.getMainLooper()).idle();
        MainWorkActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.getAdFreeButton2).performClick();
        // Expected trace: a%20b is decoded to a space and written back form-style as a+b,
        // utm_content=remove_ads_button is appended, and the whole referrer is encoded again, so =
        // becomes %3D, & becomes %26 and + becomes %2B.
        assertEquals("market://details?id=xyz.quaverex.picturejam.full&referrer="
                        + "utm_source%3Dmail%26utm_campaign%3Da%2Bb%26utm_content%3Dremove_ads_button", storeLink(activity));
    }

    @Test
    public void crashDialogSendPostsReportAndRestarts() throws Exception {
        // The report text holds a newline and an ampersand to exercise form encoding of the posted
        // body.
        Intent intent = new Intent("xyz.quaverex.SEND_BUG_REPORT").putExtra("report", "Exception caught.\nboom & more");
        Activity activity = Robolectric.buildActivity(ExceptionHandler.BugReportSending.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the fixed crash message, not the report text.
        assertEquals(app.getString(R.string.crash_message), shadowOf(dialog).getMessage().toString());

        startServer("OK");
        // The button ends with System.exit: refused here for the length of the click.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) { }

            @Override
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The exception may surface directly or wrapped, so the catch accepts a
            // SecurityException either way; reaching fail means exit was never called.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("System.exit not reached");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected), expected instanceof SecurityException || expected.getCause() instanceof SecurityException);
        } finally {
            // Removed in finally so that later code runs without the exit block even when the
            // assertion inside fails.
            System.setSecurityManager(null);
        }
        // Form encoding of the report: spaces become +, the newline %0A and & %26, after id=1.
        assertEquals("id=1&data=Exception+caught.%0Aboom+%26+more", posted.get("/report"));
        // After posting, the crash activity restarts the main activity.
        assertEquals(MainWorkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The only notification posted, or null. */
    private Notification notification() {
        // More than one notification fails the test, so a duplicate post is caught.
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void reminderPostedOnlyAfterInactivity() {
        // Right after a reset, a reminder check must post nothing.
        NotificationReceiver.resetNotificationTimeout(app);
        new NotificationReceiver().onReceive(app, new Intent());
        assertNull(notification());

        // Marks the last activity 3,700,000 ms (a little over an hour) ago; commit writes
        // synchronously, so the receiver sees it at once.
        app.getSharedPreferences("appPrefs", 0).edit()
                .putLong("lastActivityTime", System.currentTimeMillis() - 3700000).commit();
        new NotificationReceiver().onReceive(app, new Intent());
        // The shadow of the notification's PendingIntent exposes the intent it would open.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainWorkActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("autocollage-wahahaha", false));
    }

    /**
     * Builds a push message with title, message and actions; cancelAll first so notification()
     * sees only this message's notification.
     */
    private Intent push(String actions) {
        Bundle data = new Bundle();
        data.putString("title", "Hi");
        data.putString("message", "News");
        data.putString("actions", actions);
        notifications().cancelAll();
        // Calls the listener directly with sender server and returns the intent its notification
        // would launch.
        Robolectric.buildService(AppGcmListenerService.class).create().get().onMessageReceived("server", data);
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    @Test
    public void pushNotificationShowsDialogOrPerformsAction() {
        // With show_dlg the actions wait behind a dialog showing the message; the store page for
        // the full app opens only after the positive button.
        MainWorkActivity activity = start(push("show_dlg, gp_open_full"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getMessage().toString());
        assertNull(storeLink(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=xyz.quaverex.picturejam.full", storeLink(activity));

        // gp_open_free with no show_dlg opens the free app's store page as soon as the activity
        // starts.
        activity = start(push("gp_open_free"));
        assertEquals("market://details?id=xyz.quaverex.picturejam.free", storeLink(activity));
    }

    @Test
    public void registrationSendsTokenStoresAndBroadcasts() throws Exception {
        startServer("OK");
        // A one-element array lets the anonymous receiver set a flag that the polling condition
        // reads.
        final boolean[] done = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { done[0] = true; }
        }, new IntentFilter("registrationComplete"));
        // startCommand with flags 0 and start id 1 runs the service's onStartCommand.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return done[0]; }
        });
        // Registration must set sentTokenToServer and post a body starting with token= to /token.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertTrue(posted.get("/token").startsWith("token="));
    }
}
