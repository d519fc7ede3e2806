/*
 * Runs the main collage-editing screen: a GL preview of the current collage, loading photos into
 * slots from the camera, files or other apps, an inline camera, a photo-aligning screen, frame
 * colour and adjustment panels, and an export screen for saving and sharing. A template is chosen
 * in a browsed page, handled in onActivityResult, and either built from a local pack or downloaded
 * first through FileDownloader; setNewCollage then pushes the resulting Collage into Static,
 * RenderingManager and CollageViewSceneListener. Static holds the current collage, currentDialog
 * holds the one dialog shown through showDialog, and waitingDialog blocks input while
 * setUIActionsEnabledInMainView(false) is in effect. Interstitial ads are throttled by session and
 * per-ad time windows. The two view flippers and the aligning view are injected through setters
 * and must be set before the panel, export and aligning methods run; on pause the collage XML is
 * saved, and on stop a repeating notification alarm is scheduled.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Imaging.Color;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Visual.AndroidGLDisplay;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Colorizer;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.Collage.TemplateManager;
import xyz.quaverex.picturejam.Collage.XML;
import xyz.quaverex.picturejam.GCMessaging.AppGcmListenerService;
import xyz.quaverex.picturejam.GCMessaging.CloudMessageDialog;
import xyz.quaverex.picturejam.GCMessaging.CloudMessageDialogListener;
import xyz.quaverex.picturejam.GCMessaging.RegistrationIntentService;
import xyz.quaverex.picturejam.IOControl.AppServerConnection;
import xyz.quaverex.picturejam.IOControl.CameraManager;
import xyz.quaverex.picturejam.IOControl.FileDownloader;
import xyz.quaverex.picturejam.IOControl.ImageExporter;
import xyz.quaverex.picturejam.IOControl.ImageLoader;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

public class MainWorkActivity extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, CameraManager.CameraPreviewListener,
                    FileDownloader.FileDownloaderListener, LoadPhotoTask.PhotoLoadedCallback {

    /**
     * Multiplier in setCollagePreviewZoomConstraints: the maximum zoom is this times the
     * renderer's preview scale, but never below 1.5.
     */
    private final int MAX_COLLAGE_PREVIEW_SCALE_FACTOR = 4;
    /**
     * Duration of the scroll hint that flipViewClick plays on the settings and colours panels; a
     * touch on either scroll view cancels it.
     */
    private final int SCROLL_PANEL_ANIM_DURATION = 750; // milliseconds

    private static final String DEBUG_ONLINE_PAGE = "/appdata/picturejam/tman/testpage.php";

    /**
     * Name of the private preferences file that holds the help-overlay flag, the remembered custom
     * text-shaped inputs and the "referrer" string read by installFullApp.
     */
    public static final String APP_PREFERENCES_NAME = "appPrefs";
    /**
     * Key in the private preferences; openHelpOverlayIfNeeded treats a missing key as true, and
     * closeHelpOverlay writes false only when the opt-out checkbox is checked.
     */
    public static final String HELP_OVERLAY_FLAG = "showHelpOverlay";
    public static final String NUMBER_OF_RUNS = "numRun";
    public static final String FREE_APP_NAME = "xyz.quaverex.picturejam.free";
    /**
     * Package id placed in the store page request built by installFullApp.
     */
    public static final String FULL_APP_NAME = "xyz.quaverex.picturejam.full";

    /**
     * Asset decoded in onCreate and handed to RenderingManager as the background for an empty
     * display; a decoding failure passes null instead.
     */
    private static final String BACKGROUND_IMAGE_ASSET = "image-view-bg.png";
    /**
     * Request code given to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Bundle key under which onSaveInstanceState keeps the launching intent's "notification-id";
     * onCreate compares against it so a recreated activity does not rerun a notification it
     * already handled.
     */
    private static final String PUSH_NOTIFICATION_TIMESTAMP_KEY = "last-notification-id";

    //AD CONSTANTS
    private static final String ADMOB_APP_CODE = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    /**
     * Minimum gap between two shown interstitials, measured from lastInterstitialAdTimestamp by
     * inTimeRange.
     */
    private static final int INTERSTITIAL_CAPPING_REGULAR = 30; /* seconds */
    /**
     * Ad-free window counted from sessionStartTimestamp; it is waived when a stored collage
     * existed at creation.
     */
    private static final int INTERSTITIAL_CAPPING_INTRO = 60; /* seconds - delay after session start */

    // TAGS
    private static final String TAG = "MainWorkActivity";

    //LAYOUT IDS
    private static final int MAIN_VIEW_LAYOUT = 0;
    /**
     * Indexes into globalViewFlipper; the values must match the child order of that flipper in the
     * layout.
     */
    private static final int ALIGN_VIEW_LAYOUT = 1;
    private static final int EXPORT_VIEW_LAYOUT = 2;

    /**
     * Indexes into panelViewFlipper; like the camera entry below, each value must match the child
     * order of the panels in the layout.
     */
    private static final int MAIN_MENU_LAYOUT = 0;
    private static final int SETTINGS_MENU_LAYOUT = 1;
    private static final int CORNER_ROUNDING_SEEK_BAR_MENU_LAYOUT = 2;
    private static final int FRAME_COLOR_MENU_LAYOUT = 3;
    private static final int FRAME_THICKNESS_SEEK_BAR_MENU_LAYOUT = 4;
    private static final int FRAME_SLOPE_SEEK_BAR_MENU_LAYOUT = 5;
    private static final int CAMERA_LAYOUT = 6;
    private static final int BRIGHTNESS_ADJUST_SEEK_BAR_LAYOUT = 7;
    private static final int SATURATION_ADJUST_SEEK_BAR_LAYOUT = 8;
    private static final int HUE_ADJUST_SEEK_BAR_LAYOUT = 9;

    /**
     * Boolean field in the template-selection JSON; when it is true, or when the JSON cannot be
     * parsed at all, the selection becomes an autocollage.
     */
    private static final String JSON_WEBRESULT_AUTOCOLLAGE_FLAG = "autocollage";
    /**
     * Boolean field in the template-selection JSON that routes beginNewCollage to the custom
     * text-shaped dialog instead of building a pack template.
     */
    private static final String JSON_WEBRESULT_CUSTOM_TEXTSHAPED_FLAG = "customtextshaped";

    /**
     * Preference keys that remember the last text, mode index, decoration index and shaky flag, so
     * the text-shaped dialog reopens with the previous inputs.
     */
    private static final String CUSTOMTEXTSHAPED_TEXT_SP_KEY = "customtextshapedText";
    private static final String CUSTOMTEXTSHAPED_MODE_SP_KEY = "customtextshapedMode";
    private static final String CUSTOMTEXTSHAPED_TOPPING_SP_KEY = "customtextshapedTopping";
    private static final String CUSTOMTEXTSHAPED_SHAKY_SP_KEY = "customtextshapedShaky";

    //MEMBER VARS
    private AndroidGLDisplay mainCollageDisplay;
    /**
     * Scene listener of the GL display; it receives every new collage and holds the zoom limit set
     * from the renderer's preview scale.
     */
    private CollageViewSceneListener collageViewListener;
    /**
     * Renderer shared with the camera manager, the scene listener, photo loading and the
     * colourization task; most edits end in one of its redraw calls.
     */
    private RenderingManager renderingManager;
    private CameraManager cameraManager;
    private AligningImageViewListener aligningImageViewListener;
    private TemplateManager templateManager;
    /**
     * Not found by id here; it is injected through setPhotoAligningView and shows aligningBuffer
     * while aligning.
     */
    private AnimatedImageView photoAligningView;

    /**
     * Bottom tool panels (main, settings, colour, sliders, camera); injected through
     * setPanelViewFlipper.
     */
    private ViewFlipper panelViewFlipper;
    /**
     * Switches between the main, aligning and export screens; injected through
     * setGlobalViewFlipper.
     */
    private ViewFlipper globalViewFlipper;
    /**
     * Looked up lazily on the first preview start, so it is null until the inline camera has
     * started once.
     */
    private View floatingCameraButton;
    /**
     * Built once on the first tip and then reused, with only its text replaced.
     */
    private Toast tipToast;
    /**
     * Running scroll hint, or null; the touch listener from onCreate cancels and clears it.
     */
    private ObjectAnimator panelScrollingAnim;

    private UserFeedbackRequestDialog feedbackRequest;
    /**
     * Pixel copy of the selected slot's photo used only while aligning; finishAligning recycles it
     * and sets it back to null.
     */
    private AndroidBitmap aligningBuffer;

    private ImageExporter imgExporter;
    private ImageLoader imgLoader;
    private FramesColorizationTask framesColorizationTask;

    private BroadcastReceiver registrationBroadcastReceiver;
    /**
     * Guards registerReceiver so that onCreate and onResume together do not register the receiver
     * twice; onPause clears it after unregistering.
     */
    private boolean isReceiverRegistered;

    /**
     * Whether photos of the current collage are reinserted into the next one; set by the checkbox
     * handler and forced to true when the user confirms abandoning a non-empty project.
     */
    private boolean reusePhotosInNewCollage;
    /**
     * Read once in onCreate; when true, the intro ad window no longer blocks interstitials.
     */
    private boolean storedCollageAvailable;
    /**
     * Start of the ad-free intro window in milliseconds; onCreate sets it only while it is still
     * zero.
     */
    private long sessionStartTimestamp = 0;
    /**
     * Time of the last shown interstitial in milliseconds; zero means none has been shown, which
     * inTimeRange reports as outside the window.
     */
    private long lastInterstitialAdTimestamp = 0;

    /**
     * The single dialog managed by showDialog; also read back by the text-shaped dialog's button
     * handler.
     */
    private Dialog currentDialog;

    private ProgressDialog fileDownloadingDialog;
    private ProgressDialog waitingDialog;

    /**
     * Model and pack of the template being built; they are kept as fields because a pack download
     * finishes later in onFileDownloadSuccess, which needs both.
     */
    private String currentCollageModel;
    private String currentCollagePack;

    private SharedPreferences sharedPrefs;
    /**
     * Full-size render of the collage for the export screen; created, saved and recycled under the
     * activity's own lock.
     */
    private AndroidBitmap exportImage;
    /**
     * Both interstitials stay null until remote config arrives, and stay null if config disables
     * them, so every use goes through null-checking code.
     */
    private InterstitialAd interstitialAdOnExport;
    private InterstitialAd interstitialAdOnLaunch;
    /**
     * True from the launch ad's creation until its first onAdLoaded, so only the first successful
     * load tries to show the ad at once.
     */
    private boolean interstitialAdOnLaunchFirstLoad;

    private Tracker analyticsDefaultTracker;
    private CustomTextshapedBuilder customTextshapedBuilder;


    /**
     * Reads the ad unit id from remote config, falling back to defaultAdId; a null result or the
     * value "none" disables the ad and returns null, so callers must check for null before
     * attaching listeners.
     */
    private InterstitialAd initInterstitial(String adIdConfigKey, String defaultAdId) {
        String adId = RemoteAppConfig.getInstance().readConfig(getApplicationContext(), adIdConfigKey, defaultAdId);
        InterstitialAd ad;

        if (adId == null || adId.equals("none")) {
            ad = null;
        }
        else {
            ad = new InterstitialAd(this);
            ad.setAdUnitId(adId);
        }

        return ad;
    }

    /**
     * True when now lies within [since, since + timeHorizonSeconds * 1000]. Example: since 20 s
     * ago with a 30 s horizon gives true; since = 0 gives false because now is far past the
     * window; a since in the future also gives false.
     */
    private static boolean inTimeRange(long since, long timeHorizonSeconds) {
        long now = System.currentTimeMillis();
        return since <= now && now <= 1000L * timeHorizonSeconds + since;
    }

    /**
     * Shows the ad only if the intro window is over (or a stored collage exists) and the last ad
     * is more than 30 s old, and only if it is already loaded; returns true only when it was
     * shown. Example: a session started 40 s ago with no stored collage is still inside the 60 s
     * intro window, so nothing shows. Callers treat false as "continue without an ad"; a null ad
     * also returns false.
     */
    private boolean displayInterstitialAd(InterstitialAd ad) {
        if (ad != null) {
            // CAPPING -> prevent flooding user with ads
            if ( (storedCollageAvailable || !inTimeRange(sessionStartTimestamp, INTERSTITIAL_CAPPING_INTRO))
                    && !inTimeRange(lastInterstitialAdTimestamp, INTERSTITIAL_CAPPING_REGULAR)) {
                if (ad.isLoaded()) {
                    ad.show();

                    // The timestamp is set only on an actual show, which starts the 30 s cap for
                    // the next call.
                    lastInterstitialAdTimestamp = System.currentTimeMillis();
                    return true;
                }
            }

            // If the ad is neither loaded nor loading, a new load is started so that a later call
            // can show it.
            if ( !ad.isLoading() && !ad.isLoaded() ) {
                requestNewInterstitialAd(ad);
            }
        }

        return false;
    }

    /**
     * Starts loading with a default request; completion and closing are reported through the
     * AdListener set when the ad was created.
     */
    private void requestNewInterstitialAd(InterstitialAd ad) {
        AdRequest request = new AdRequest.Builder().build();
        ad.loadAd(request);
    }

    // not only shows, but also applies new dialog content. Works more like "setDialog"
    public synchronized void showDialog(Dialog dialog) {
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog == dialog) return;
            currentDialog.dismiss();
        }

        currentDialog = dialog;

        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExceptionHandler.use(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Must run before any Static.getContext() call below, since the bitmap decoder,
        // RenderingManager, CameraManager and the text-shaped builder all take that context.
        Static.initialize(this);

        //Refresh server connection
        AppServerConnection.getInstance().cancelConfigJobs();
        // Pending config jobs of a previous instance are cancelled first; a new connection is
        // opened only when the stored config is stale.
        AppServerConnection.getInstance().useContext(getApplicationContext());
        if (RemoteAppConfig.getInstance().isUpToDate(getApplicationContext())) { // don't bother server if current config is up to date
            Log.i("Remote configuration", "App config is up to date");
        }
        else {
            AppServerConnection.getInstance().initConnection();
        }

        setContentView(R.layout.activity_main_work);

        //Initialize Google Mobile Ads
        MobileAds.initialize(getApplicationContext(), ADMOB_APP_CODE);

        // Initialize GCM receiver
        registrationBroadcastReceiver = new BroadcastReceiver() {
            // Fires on the local "registrationComplete" broadcast and only logs when the
            // "sentTokenToServer" flag in the default preferences is still false.
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);

                if (!sentToken) {
                    Log.i(TAG, "An error occurred while either fetching the InstanceID token,\n" +
                            "        sending the fetched token to the server or subscribing to the PubSub topic. Please try\n" +
                            "        running the sample again.");
                }
            }
        };
        // Registered here and again in onResume, unregistered in onPause; the isReceiverRegistered
        // flag keeps the two registration calls from doubling up.
        registerReceiver();
        // The registration service starts only when Play services report success; otherwise
        // checkPlayServices may have shown a resolution dialog instead.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        PictureJamApplication application = (PictureJamApplication) getApplication();
        analyticsDefaultTracker = application.getDefaultTracker();

        // Checked once per creation; it decides whether the intro ad window applies for this
        // instance.
        storedCollageAvailable = Static.storedCollageExists(getFilesDir());

        if (sessionStartTimestamp == 0) {
            sessionStartTimestamp = System.currentTimeMillis();
        }

        // decode a nice background for optional empty collage display
        Bitmap background = null;
        try {
            // On an IOException the background stays null and RenderingManager receives null.
            background = AndroidBitmap.decodeStream(Static.getContext(), getAssets().open(BACKGROUND_IMAGE_ASSET));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // screen width
        Point size = new Point();
        // Only size.x, the display width in pixels, is used: it goes into RenderingManager.
        getWindowManager().getDefaultDisplay().getSize(size);

        // main activity members initialization begin
        renderingManager = new RenderingManager(Static.getContext(), background, size.x);
        mainCollageDisplay = (AndroidGLDisplay) findViewById(R.id.collageView);

        cameraManager = new CameraManager(Static.getContext(), renderingManager, this);
        // The switch-camera button is removed from the layout when the device cannot switch
        // cameras.
        setViewVisibility(R.id.buttonSwitchCamera, cameraManager.canSwitchCamera());
        cameraManager.setCameraPreviewListener(this);
        feedbackRequest = new UserFeedbackRequestDialog(this);
        imgExporter = new ImageExporter(this);
        imgLoader = new ImageLoader(this);
        templateManager = new TemplateManager(this);
        collageViewListener = new CollageViewSceneListener(renderingManager, cameraManager, mainCollageDisplay, this);
        // Static may already hold a collage from an earlier instance, in which case the scene
        // listener shows it right away.
        if (Static.hasCollage()) {
            collageViewListener.setCollage(Static.getCollage());
        }
        aligningImageViewListener = new AligningImageViewListener();
        sharedPrefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Set up export and launch interstitial ads once remote config is available
        AppServerConnection.getInstance().whenConfigAvailable(MainWorkActivity.this, new Runnable() {
            @Override
            public void run() {
                interstitialAdOnExport = initInterstitial("export-interstitial-ad-id",
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                if (interstitialAdOnExport != null) {
                    interstitialAdOnExport.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            requestNewInterstitialAd(interstitialAdOnExport); // preload next ad
                            showExportLayout(true);
                        }
                    });
                    requestNewInterstitialAd(interstitialAdOnExport);
                }


                interstitialAdOnLaunch = initInterstitial("launch-interstitial-ad-id",
                        "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
                if (interstitialAdOnLaunch != null) {
                    interstitialAdOnLaunchFirstLoad = true;
                    interstitialAdOnLaunch.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (interstitialAdOnLaunchFirstLoad) {
                                displayInterstitialAd(interstitialAdOnLaunch);
                            }
                            interstitialAdOnLaunchFirstLoad = false;
                        }

                        @Override
                        public void onAdClosed() {
                            requestNewInterstitialAd(interstitialAdOnLaunch); // preload next ad
                        }
                    });
                    requestNewInterstitialAd(interstitialAdOnLaunch);
                }
            }
        });


        // Download dialog; style, determinacy and cancellability are set per download in
        // onFileDownloadStarted and onFileDownloadSizeGot.
        fileDownloadingDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
        fileDownloadingDialog.setMessage(getString(R.string.downloading_progress));

        // Non-cancelable waiting dialog without number or percent text;
        // setUIActionsEnabledInMainView(false) shows it as indeterminate, and
        // setWaitingDialogProgress switches it to a 0..100 bar.
        waitingDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
        waitingDialog.setMessage(getString(R.string.processing_message));
        waitingDialog.setProgressPercentFormat(null);
        waitingDialog.setProgressNumberFormat(null);
        waitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        waitingDialog.setCancelable(false);

        // underline the help checkbox text
        CheckBox helpDoNotShowAgain = (CheckBox) findViewById(R.id.helpCheckbox);
        // The underline flag is ORed in so the checkbox's other paint flags are kept.
        helpDoNotShowAgain.setPaintFlags(helpDoNotShowAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        framesColorizationTask = new FramesColorizationTask(this);
        // The builder reports progress through the same waitingDialog that blocks the main view.
        customTextshapedBuilder = new CustomTextshapedBuilder(this, Static.getContext());
        customTextshapedBuilder.setProgressDialog(waitingDialog);

        // handle potential launch from notification; ignore a notification that was already handled
        Intent invokeIntent = getIntent();
        // Only on recreation (saved state present): if the saved notification id is at least the
        // intent's id, the "from-notification" extra is removed so onNewIntent does not repeat its
        // actions. Example: saved 5 and intent 5 means removed; saved 4 and intent 5 means a new
        // notification, kept.
        if (invokeIntent != null && savedInstanceState != null) {
            long notifTimestamp = invokeIntent.getLongExtra("notification-id", 0);
            long notifTimestampLast = savedInstanceState.getLong(PUSH_NOTIFICATION_TIMESTAMP_KEY, 0);
            if (notifTimestampLast >= notifTimestamp) {
                invokeIntent.removeExtra("from-notification");
            }
        }

        //make backgrounds stop following animation when scrolled by user
        View.OnTouchListener scrollTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (panelScrollingAnim != null) {
                    panelScrollingAnim.cancel();
                    panelScrollingAnim = null;
                }
                return false;
            }
        };

        findViewById(R.id.settingsScrollView).setOnTouchListener(scrollTouch);
        findViewById(R.id.colorsScrollView).setOnTouchListener(scrollTouch);

        // The launch intent goes through the same handler as later intents, which covers
        // notification and autocollage launches.
        onNewIntent(invokeIntent);
    }

    //
    //Collage methods
    //

    public void setNewCollage(final Collage collage, final boolean reusePhotos, final boolean showTip) {
        // A count of zero, from reuse being off or no collage existing, selects the non-reuse
        // branch below.
        int prevCollageSlotCount = reusePhotos && Static.hasCollage()
                ? Static.getCollage().getSlotCount() : 0;
        String[] prevPhotosFilenames = new String[prevCollageSlotCount];
        Photoslot.DefaultMapping[] prevClosestMappings = new Photoslot.DefaultMapping[prevCollageSlotCount];

        if (prevCollageSlotCount > 0) {
            Collage prevCollage = Static.getCollage();
            for (int i = 0; i < prevCollageSlotCount; i++) {
                Photoslot slot = prevCollage.getPhotoslot(i);
                prevPhotosFilenames[i] = prevCollage.getUserPhotoFileName(slot);
                // Only the closest default mapping of each old transform is kept; the exact crop
                // is not carried into the new slot.
                prevClosestMappings[i] = Photoslot.getClosestDefaultMapping(slot.getPhotoLayer().getImageTransform());
            }
        }

        //remove bitmap reference in export layout
        ((ImageView) findViewById(R.id.finalImageView)).setImageBitmap(null);

        // set collage in all places
        Static.setCollage(collage);
        // The loader is told the new collage's slot count as the expected number of images.
        imgLoader.setExpectedTotalNumImages(collage.getPhotoslotCount());
        renderingManager.setCollage(collage);
        collageViewListener.setCollage(collage);
        // Must follow renderingManager.setCollage, because the limit is computed from the preview
        // scale of the new collage.
        setCollagePreviewZoomConstraints();

        // apply corresponding visibility settings based on current collage configuration
        setViewVisibility(R.id.buttonFrameColorAdjust, collage.hasColorizableSlots() || collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonFrameRoundingAdjust, collage.isCornerRadiusAdjustable());
        setViewVisibility(R.id.buttonFrameThicknessAdjust, collage.isBorderWidthAdjustable());
        setViewVisibility(R.id.buttonFrameSlopeAdjust, collage.isBorderSlopeAdjustable());
        setViewVisibility(R.id.buttonColorsBlueWater, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsGreenGrass, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsRedBerries, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsSandySand, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsBrownCoffee, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsMetallic, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsDanger, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonColorsStrange, collage.hasColorizableBackground());
        setViewVisibility(R.id.buttonCustomBg, collage.isCustomBackgroundAllowed());
        ((SeekBar) findViewById(R.id.cornerRoundingSeekBar)).setProgress(0);
        ((SeekBar) findViewById(R.id.frameSlopeSeekBar)).setProgress(0);
        ((SeekBar) findViewById(R.id.frameThicknessSeekBar)).setProgress(0);

        // reset slider to restored values
        float hueVal = collage.stateGetCollageAdjustment("hue_offset", RenderingManager.DEFAULT_HUE);
        SeekBar hueBar = (SeekBar) findViewById(R.id.hueAdjustSeekBar);
        hueBar.setProgress(Math.round(hueBar.getMax() * hueVal));
        float brightnessVal = collage.stateGetCollageAdjustment("brightness", RenderingManager.DEFAULT_LUMINOSITY);
        SeekBar brightnessBar = (SeekBar) findViewById(R.id.brightnessAdjustSeekBar);
        brightnessBar.setProgress(Math.round(brightnessBar.getMax() * brightnessVal));
        float saturationVal = collage.stateGetCollageAdjustment("saturation", RenderingManager.DEFAULT_SATURATION);
        SeekBar saturationBar = (SeekBar) findViewById(R.id.saturationAdjustSeekBar);
        saturationBar.setProgress(Math.round(saturationBar.getMax() * saturationVal));

        // if we are not reusing photos, we may need to do other things
        if (prevCollageSlotCount <= 0) {

            // start loading an image into current collage
            if (imgLoader.isImageAvailable()) {
                // an image is pending in ImageLoader: load it into the slot it was requested for

                try {
                    // The caller parameter is the slot index given to startImageLoading. If the
                    // new collage has fewer slots (slot 5 requested, 4 slots present), the pending
                    // image is discarded and the UI re-enabled.
                    int slotIdx = imgLoader.getCallerParameter();
                    if (slotIdx < collage.getPhotoslotCount()) {
                        collage.selectPhotoslot(slotIdx);
                        (new LoadPhotoTask(this, this, imgLoader, renderingManager)).execute();
                    }
                    else {
                        imgLoader.cleanUp();
                        setUIActionsEnabledInMainView(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setUIActionsEnabledInMainView(true);
                }

            }

            // otherwise just show help or the tip
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUIActionsEnabledInMainView(true);
                        // The tip appears only when the help overlay was not opened.
                        if (!openHelpOverlayIfNeeded()) {
                            if (showTip) showTipToastMessage(collage.getUserTip());
                        }
                    }
                });
            }
        }

        // otherwise, reinsert photos in same slots in new collage
        else {
            (new AsyncTask<Void, Void, Void> () {

                @Override
                protected void onPreExecute() {
                    setUIActionsEnabledInMainView(false);
                }

                @Override
                protected void onPostExecute(Void voids) {
                    setUIActionsEnabledInMainView(true);
                    renderingManager.completeRedraw();
                    if (!openHelpOverlayIfNeeded()) {
                        if (showTip) showTipToastMessage(collage.getUserTip());
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Old slot i is written into new slot newSlotIndex. The index advances after a
                    // filled old slot, or after every slot when both collages have the same count,
                    // so equal counts keep positions and unequal counts pack photos together.
                    // Example: old [a, empty, c] into 2 new slots puts a in 0 and c in 1, then
                    // stops at 2. The same photos into 3 new slots put a in 0 and c in 2.
                    for (int newSlotIndex = 0, i = 0; i < prevPhotosFilenames.length; i++) {
                        String prevPhotoFilename = prevPhotosFilenames[i];
                        Photoslot.DefaultMapping prevPhotoMapping = prevClosestMappings[i];
                        Photoslot slot = collage.getPhotoslot(newSlotIndex);

                        // load photo to the slot
                        if (prevPhotoFilename != null) {
                            try {
                                File file = new File(getFilesDir(), prevPhotoFilename);
                                // The saved file is decoded with downsampling that depends on the
                                // new collage's slot count.
                                AndroidBitmap androidBitmap = ImageLoader.decodeSampledBitmapFromFile(Static.getContext(), file.getAbsolutePath(), collage.getPhotoslotCount());
                                Bitmap bitmap;

                                // convert it to correct pixel format
                                String locase = prevPhotoFilename.toLowerCase();
                                if (locase.endsWith(".jpg") || locase.endsWith(".jpeg")) {
                                    bitmap = androidBitmap.clone(PixelFormat.TripleByte);
                                }
                                else {
                                    bitmap = androidBitmap.clone(PixelFormat.QuadByte);
                                }

                                // The photo is inserted with the old mapping and then auto-aligned
                                // by face detection on the decoded bitmap; the decoded bitmap is
                                // recycled only after that step has used it.
                                slot.insertPhoto(bitmap, prevPhotoMapping, false);
                                slot.autoalignByFaceDetection(androidBitmap);
                                Bitmap.recycle(androidBitmap);

                                // Recording the file name and transform in the collage state keeps
                                // the new project consistent with what is drawn.
                                collage.stateAddPhotoToPhotoslot(slot, file.getName());
                                collage.stateSaveImageTransform(slot);
                                // Redraws after each inserted photo, so the preview fills in slot
                                // by slot.
                                renderingManager.draw(true);
                            }
                            catch (Exception e) {
                                // A photo that fails to load is skipped, but the slot index still
                                // advances because its file name was not null.
                                e.printStackTrace();
                            }
                        }

                        if (prevPhotoFilename != null || collage.getSlotCount() == prevPhotosFilenames.length) {
                            newSlotIndex++;
                        }

                        if (newSlotIndex >= collage.getSlotCount()) {
                            break;
                        }
                    }
                    return null;
                }
            }).execute();
        }
    }

    /**
     * Uses the reuse choice from the checkbox or the abandon confirmation.
     */
    public void setNewCollage(Collage collage, boolean showTip) {
        setNewCollage(collage, reusePhotosInNewCollage, showTip);
    }

    public void setCollagePreviewZoomConstraints() {
        // Example: a preview scale of 0.25 gives 1.0, which is raised to the 1.5 floor; a scale of
        // 0.5 gives a maximum zoom of 2.0.
        collageViewListener.setMaxZoom(Math.max(1.5f, renderingManager.getCollagePreviewScale() * MAX_COLLAGE_PREVIEW_SCALE_FACTOR));
    }

    public void loadDefaultCollageModel() {
        currentCollagePack = "simplemodels";
        // Math.random() is below 1, so the floor of its product with 4 is 0..3 and picks one of
        // the four models with equal chance.
        switch ((int) Math.floor(Math.random() * 4)) {
            case 0:
                currentCollageModel = "stairway";
                break;
            case 1:
                currentCollageModel = "3isacompany";
                break;
            case 2:
                currentCollageModel = "teamof6";
                break;
            case 3:
                currentCollageModel = "tictactoe";
                break;
        }

        try {
            // Neither reuses photos nor shows a tip; a creation failure is only logged, and the
            // previous collage stays in place.
            setNewCollage(Collage.createFromTemplate(getFilesDir(), getAssets(), Static.getContext(), currentCollagePack, currentCollageModel), false, false);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //
    // UI -- related methods
    //

    public void setUIActionsEnabledInMainView(boolean enabled) {
        // Enabling dismisses the waiting dialog if it is showing; disabling shows it as
        // indeterminate through showDialog, which dismisses any other current dialog. The
        // display's own input flag follows in both cases.
        if (enabled) {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
        else {
            if (waitingDialog != null) {
                waitingDialog.setIndeterminate(true);
                showDialog(waitingDialog);
            }
        }
        mainCollageDisplay.setUIActionsEnabled(enabled);
    }

    /**
     * Percentages above 100 are clamped (130 becomes 100). The activity progress uses a 0..10000
     * range, so the value is scaled by 100.
     */
    public void setWaitingDialogProgress(int percents) {
        waitingDialog.setIndeterminate(false);
        waitingDialog.setMax(100);
        waitingDialog.setProgress(Math.min(percents, 100));
        this.setProgress(Math.min(percents, 100) * 100);
    }

    /**
     * Returns the panel to the main menu, stops the camera, leaves aligning and blocks input
     * before the template page opens; the UI is enabled again when the selection result arrives.
     */
    public void newCollageClick(View v) {
        panelViewFlipper.setDisplayedChild(MAIN_MENU_LAYOUT);
        stopInlineCamera();
        finishAligning();
        setUIActionsEnabledInMainView(false);
        NotificationReceiver.resetNotificationTimeout(this);

        startTemplateSelection();
    }


    /**
     * Requires a selected slot with a loaded photo, otherwise a toast explains why. The photo is
     * projected into a fresh colour bitmap of the same size, which the aligning view shows, and
     * the listener is prepared only after the view holds that bitmap.
     */
    public void startAligning() {
        Photoslot slot = Static.selectedPhotoslot();

        if (slot == null)
        {
            showToastMessage(getString(R.string.slot_not_selected));
        }
        else if (!slot.isPhotoLoaded())
        {
            showToastMessage(getString(R.string.photo_not_loaded));
        }

        else
        {
            Bitmap originalBitmap = slot.getPhotoLayer().getBitmap();
            aligningBuffer = AndroidBitmap.createColorBitmap(Static.getContext(), originalBitmap.getWidth(), originalBitmap.getHeight());
            originalBitmap.projectOn(aligningBuffer, 0, 0);

            photoAligningView.setImageBitmap(aligningBuffer.getBitmap(), true);

            globalViewFlipper.setAnimation(AnimationUtils.makeInChildBottomAnimation(getBaseContext()));
            globalViewFlipper.setDisplayedChild(ALIGN_VIEW_LAYOUT);

            aligningImageViewListener.prepare(photoAligningView, slot);
        }
    }


    /**
     * Waits on the shared context before the buffer is recycled, and clears the field afterwards.
     * newCollageClick also calls this method when aligning is not active.
     */
    public void finishAligning() {
        globalViewFlipper.setAnimation(null);
        globalViewFlipper.setDisplayedChild(MAIN_VIEW_LAYOUT);
        photoAligningView.setImageBitmap(null, false);
        Static.getContext().waitForTask(false);
        Bitmap.recycle(aligningBuffer);
        aligningBuffer = null;
    }

    public void stopInlineCamera() {
        // The preview-active check lets callers invoke this unconditionally, as loadPhotoToSlot,
        // onPause and onCameraPictureTaken do.
        if (cameraManager.isPreviewActive()) cameraManager.stopCamera();
    }

    /**
     * Starts the preview on the collage's selected slot; on any failure the user gets a toast, the
     * main panel returns and the floating button is hidden. On success, onCameraStartPreview
     * switches to the camera panel.
     */
    public void startInlineCamera() {
        try {
            cameraManager.startCamera(Static.getCollage().getSelectedPhotoslot());
        }
        catch (Exception e) {
            e.printStackTrace();
            showToastMessage(getString(R.string.camera_inline_start_error));
            panelViewFlipper.setDisplayedChild(MAIN_MENU_LAYOUT);
            if (floatingCameraButton != null) floatingCameraButton.setVisibility(View.GONE);
        }
    }

    public void closeCameraLayout(View view) {
        stopInlineCamera();
    }

    @Override
    public void onCameraStartPreview() {
        panelViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(), true));
        // The flipper index has to match the child order in the layout.
        panelViewFlipper.setDisplayedChild(CAMERA_LAYOUT);
        if (floatingCameraButton == null) {
            floatingCameraButton = findViewById(R.id.buttonTakePhotoFloating);
        }
        // Shown only while the preview runs; onCameraStopPreview hides it again.
        floatingCameraButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCameraStopPreview() {
        panelViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(), true));
        panelViewFlipper.setDisplayedChild(MAIN_MENU_LAYOUT);

        if (floatingCameraButton != null) {
            floatingCameraButton.setVisibility(View.GONE);
        }

        // A full redraw puts the collage back in the slot area the preview was using.
        renderingManager.completeRedraw();
    }

    /**
     * takePhoto disabled the UI, so this callback always stops the camera and re-enables the UI.
     * On success, each affected slot is recorded under PHOTOSLOT_IMAGE plus its id plus ".jpg"
     * (slot 3 becomes that prefix followed by "3.jpg") together with its transform.
     */
    @Override
    public void onCameraPictureTaken(boolean success, List<Photoslot> slots) {
        if (!success) {
            showToastMessage("Oops... Something went wrong when loading photo");
        }
        else {
            for (int i = 0; i < slots.size(); i++) {
                Collage collage = Static.getCollage();
                collage.stateAddPhotoToPhotoslot(slots.get(i), LoadPhotoTask.PHOTOSLOT_IMAGE + Integer.toString(slots.get(i).getPhotoslotID()) + ".jpg");
                collage.stateSaveImageTransform(slots.get(i));
            }
        }

        stopInlineCamera();
        setUIActionsEnabledInMainView(true);
    }

    /**
     * The "align" entry appears only when the slot already has a photo. Because the lists differ,
     * choices are matched by their strings rather than by position, and the last entry, "back", is
     * excluded by the range check and only closes the dialog.
     */
    public void loadPhotoToSlot(final Photoslot slot) {
        stopInlineCamera();

        final CharSequence[] menuItems;

        if (!slot.isPhotoLoaded()) {
            menuItems = new CharSequence[] {
                    getString(R.string.img_source_app),
                    getString(R.string.img_source_files),
                    getString(R.string.img_source_camera_inline),
                    getString(R.string.img_source_camera_usual),
                    getString(R.string.back)
            };
        }
        else {
            menuItems = new CharSequence[] {
                    getString(R.string.img_source_app),
                    getString(R.string.img_source_files),
                    getString(R.string.img_source_camera_inline),
                    getString(R.string.img_source_camera_usual),
                    getString(R.string.align_action),
                    getString(R.string.back)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialogStyle));
        builder.setTitle(getString(R.string.choose_img_source));

        builder.setItems(menuItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (which>=0 && which<menuItems.length-1) {
                            if (getString(R.string.align_action).equals(menuItems[which])) {
                                startAligning();
                            }
                            else if (getString(R.string.img_source_camera_inline).equals(menuItems[which])) {
                                if (ActivityCompat.checkSelfPermission(MainWorkActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    // The slot id rides on the permission request, so
                                    // onRequestPermissionsResult can select the slot before
                                    // starting the camera.
                                    ActivityCodeMapping.requestPermissions(MainWorkActivity.this, new String[] { Manifest.permission.CAMERA }, ActivityCodeMapping.Action.START_INLINE_CAMERA, slot.getPhotoslotID());
                                }
                                else {
                                    startInlineCamera();
                                }
                            }
                            else {
                                // Input is blocked before loading. If the camera permission is
                                // missing, the method returns with input still blocked; the
                                // permission result then either starts loading or re-enables the
                                // UI.
                                setUIActionsEnabledInMainView(false);

                                ImageLoader.ImageSource source;
                                if (getString(R.string.img_source_camera_usual).equals(menuItems[which])) {
                                    source = ImageLoader.ImageSource.CAMERA;
                                    if (ActivityCompat.checkSelfPermission(MainWorkActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCodeMapping.requestPermissions(MainWorkActivity.this, new String[] { Manifest.permission.CAMERA }, ActivityCodeMapping.Action.LOAD_FROM_CAMERA, slot.getPhotoslotID());
                                        return;
                                    }
                                }
                                else if (getString(R.string.img_source_app).equals(menuItems[which])) {
                                    source = ImageLoader.ImageSource.ANOTHER_APP;
                                }
                                else {
                                    source = ImageLoader.ImageSource.FILES;
                                }

                                // The third argument is 1 when replacing a loaded photo, and the
                                // collage's number of empty slots when filling an empty one.
                                if (slot.isPhotoLoaded()) {
                                    imgLoader.startImageLoading(source, slot.getPhotoslotID(), 1);
                                }
                                else {
                                    imgLoader.startImageLoading(source, slot.getPhotoslotID(), Static.getCollage().getEmptySlotsCount());
                                }
                            }
                        }
                    }
        });

        showDialog(builder.create());
    }


    /**
     * Only acts while the preview is active; onCameraPictureTaken re-enables the UI.
     */
    public void takePhoto(View view) {
        if (cameraManager.isPreviewActive()) {
            setUIActionsEnabledInMainView(false);
            cameraManager.takePicture(this);
        }
    }

    /**
     * Input is blocked during the switch and re-enabled afterwards whether or not the switch
     * succeeded; a failure also returns the panel to the main menu.
     */
    public void switchCamera(View view) {
        if (cameraManager.isPreviewActive()) {
            setUIActionsEnabledInMainView(false);

            try {
                cameraManager.switchCamera();
            }
            catch (Exception e) {
                e.printStackTrace();
                showToastMessage(getString(R.string.camera_inline_start_error));
                panelViewFlipper.setDisplayedChild(MAIN_MENU_LAYOUT);
            }

            setUIActionsEnabledInMainView(true);
        }
    }


    /**
     * The aligning screen closes first, which recycles the buffer. Only the apply button commits:
     * the viewport mapping is converted against the slot's own bitmap, applied, redrawn and saved
     * in the collage state.
     */
    public void aligningFinishedClick(View view) {
        finishAligning();

        if (view.getId() == R.id.buttonApplyAlign) {
            Photoslot slot = Static.selectedPhotoslot();
            if (slot != null) {
                slot.getPhotoLayer().setImageTransform(aligningImageViewListener.retrieveMapping(photoAligningView.getViewportMapping(), Static.selectedPhotoslot().getPhotoLayer().getBitmap()));
                renderingManager.completeRedraw();
                Static.getCollage().stateSaveImageTransform(slot);
            }
        }
    }

    /**
     * The view is the checkbox from the new-collage dialog; its state feeds the two-argument
     * setNewCollage.
     */
    public void keepPhotosInNewCollageClick(View view) {
        reusePhotosInNewCollage = ((CheckBox) view).isChecked();
    }


    /**
     * The view is invalidated after auto-aligning so the new mapping is repainted.
     */
    public void autoAlignButtonClick(View v) {
        aligningImageViewListener.autoAlign(photoAligningView);
        photoAligningView.invalidate();
    }

    //
    //Infrastructure
    //

    private static String completeURLParameters(String url) {
        // Joins with "?" or "&" depending on whether the URL already has a query. Example: "p.php"
        // becomes "p.php?ver=N&free=yes&nc=R", while "p.php?a=1" becomes
        // "p.php?a=1&ver=N&free=yes&nc=R"; R comes from Math.random() and differs on each call.
        return url +
               (url.contains("?") ? "&" : "?") +
               "ver=" + Integer.toString(BuildConfig.VERSION_CODE) +
               "&free=yes" +
               "&nc=" + Math.random();
    }

    public void startTemplateSelection(String initialUrl) {
        // The first URL is the page to open; the second is the online page with its parameters
        // completed.
        WebWrapper.browse(this, initialUrl, completeURLParameters(getString(R.string.online_page_url)));
    }

    public void startTemplateSelection() {
        startTemplateSelection(getString(R.string.offline_page_url));
    }

    /**
     * Goes online only when a connection exists and the server answers; extra parameters are
     * appended after "&", and either failure shows the same toast.
     */
    public void startTemplateSelectionOnline(String urlParameters) {
        if (AppServerConnection.isInternetConnectionAvailable()) {
            if (AppServerConnection.getInstance().isServerAvailable(true)) {
                startTemplateSelection( completeURLParameters(getString(R.string.online_page_url)) +
                        (urlParameters != null ? "&" + urlParameters : "") );
            }
            else {
                showToastMessage(getString(R.string.unable_to_connect));
            }
        }
        else {
            showToastMessage(getString(R.string.unable_to_connect));
        }
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (ActivityCodeMapping.getAction(reqCode)) {
            case LOAD_FROM_CAMERA:
            case LOAD_FROM_GALLERY:
            case LOAD_FROM_APP:
                // When the loader accepts the result and the requested slot exists, LoadPhotoTask
                // takes over and the break skips the re-enable below. Every other outcome
                // (rejected result, no collage, slot out of range, bad loader state) falls through
                // to re-enable the UI.
                if (imgLoader.processActivityResult(reqCode, resultCode, data)) {
                    try {
                        if (Static.hasCollage()) {
                            int slotIdx = imgLoader.getCallerParameter();
                            if (slotIdx < Static.getCollage().getPhotoslotCount()) {
                                Static.getCollage().selectPhotoslot(slotIdx);
                                setUIActionsEnabledInMainView(false);
                                (new LoadPhotoTask(this, this, imgLoader, renderingManager)).execute();
                                // UI gets re-enabled when the photo is loaded
                                break;
                            }
                            else {
                                imgLoader.cleanUp();
                            }
                        }
                    }
                    catch (ImageLoader.BadLoaderStateException e) {
                        e.printStackTrace();
                    }
                }
                setUIActionsEnabledInMainView(true);
                break;

            case LOAD_CUSTOM_BACKGROUND:
                Uri uri;
                // From Jelly Bean on, the first clip item is preferred over getData(); with no URI
                // at all the UI is re-enabled and nothing else happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        uri = data.getClipData().getItemAt(0).getUri();
                    }
                    else if (data != null && data.getData() != null) {
                        uri = data.getData();
                    }
                    else {
                        setUIActionsEnabledInMainView(true);
                        break;
                    }
                }
                else if (data != null && data.getData() != null) {
                    uri = data.getData();
                }
                else {
                    setUIActionsEnabledInMainView(true);
                    break;
                }

                try {
                    // The picked content is copied in 10 KB chunks into a private "custom-bg.jpg";
                    // the finally block closes both streams and the descriptor even if copying
                    // fails, and an IOException shows a toast and re-enables the UI.
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    File dst = new File(getFilesDir(), "custom-bg.jpg");
                    FileOutputStream os = new FileOutputStream(dst);
                    FileInputStream is = new FileInputStream(fileDescriptor);
                    byte buff[] = new byte[10240];
                    int len;
                    try {
                        while ((len = is.read(buff)) > 0) {
                            os.write(buff, 0, len);
                        }
                    }
                    finally {
                        is.close();
                        os.close();
                        parcelFileDescriptor.close();
                    }

                } catch(IOException e) {
                    e.printStackTrace();
                    setUIActionsEnabledInMainView(true);
                    showToastMessage(getString(R.string.img_load_fail_unknown));
                    break;
                }

                // The global hue goes back to its default and the stored offset to 0 before the
                // colouriser switches to the custom background mode and starts.
                renderingManager.setHue(RenderingManager.DEFAULT_HUE, false);
                Static.getCollage().stateSaveCollageAdjustment("hue_offset", 0);
                framesColorizationTask.switchMode(Colorizer.Mode.CUSTOM_BACKGROUND);
                framesColorizationTask.start();
                break;

            case SELECT_TEMPLATE:
                switch (resultCode) {
                    case WebWrapper.RESULT_TEMPLATE_SELECTED: {
                        // A JSON parse failure shows a toast and leaves parsedParam null, which
                        // the next line treats as an autocollage. Example: {"autocollage":true}
                        // starts an autocollage, while {"pack":"p","model":"m"} goes to
                        // beginNewCollage.
                        String param = data.getExtras().getString("data");
                        JSONObject parsedParam = null;
                        try {
                            parsedParam = new JSONObject(param);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToastMessage(getString(R.string.template_corrupted));
                        }

                        final boolean autocollage = parsedParam == null || parsedParam.optBoolean(JSON_WEBRESULT_AUTOCOLLAGE_FLAG, false);

                        Collage collage = Static.getCollage();
                        // A confirmation appears only when at least one slot holds a photo; a
                        // collage with 4 slots and 4 empty goes straight on. Reuse is forced on
                        // before the dialog, and the extra layout is shown only for regular
                        // templates.
                        if (collage != null && collage.getEmptySlotsCount() != collage.getPhotoslotCount()) {
                            final JSONObject webresponse = parsedParam;

                            reusePhotosInNewCollage = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this, R.style.CustomDialogStyle))
                                    .setTitle(getString(R.string.abandon_project_notification))
                                    .setMessage(getString(R.string.abandon_project_message))
                                    .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setUIActionsEnabledInMainView(true);
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.abandon_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (autocollage) {
                                                MainWorkActivity.this.beginAutocollage(true);
                                            } else {
                                                MainWorkActivity.this.beginNewCollage(webresponse);
                                            }
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            setUIActionsEnabledInMainView(true);
                                        }
                                    });

                            if (!autocollage) {
                                builder.setView(getLayoutInflater().inflate(R.layout.new_collage_dialog, null));
                            }

                            showDialog(builder.create());
                        }
                        else {
                            if (autocollage) {
                                beginAutocollage(true);
                            } else {
                                beginNewCollage(parsedParam);
                            }
                        }

                        break;
                    }

                    // Cancelling re-enables the UI; with no collage to go back to, the activity
                    // finishes.
                    case RESULT_CANCELED: {
                        setUIActionsEnabledInMainView(true);
                        // if template selection got cancelled and there is no collage to return to, finish
                        if (Static.getCollage() == null) {
                            finish();
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * The text-shaped flag chooses between a text-input dialog and the regular pack build. The
     * regular build needs "model" and "pack" fields; a missing field or a non-numeric "version"
     * throws into the generic handler, which invalidates the pack.
     */
    private void beginNewCollage(JSONObject webresponse) {
        boolean customTextshaped = webresponse != null &&
                webresponse.optBoolean(JSON_WEBRESULT_CUSTOM_TEXTSHAPED_FLAG, false);

        if (customTextshaped) {
            // Ask the user for the text to build the collage from
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_custom_textshaped, null))
                    .setPositiveButton(R.string.button_create_custom_textshaped, null)
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setUIActionsEnabledInMainView(true);
                        }
                    });

            // The positive button is built with a null listener and replaced after showing, which
            // the comment below explains.
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            showDialog(dialog);

            // The dialog views can be found here because showDialog has already shown the dialog.
            // Text is prefilled from preferences; restoring the spinners and switch sits in a try
            // block, so a bad stored index or missing view is only logged.
            EditText text = (EditText) dialog.findViewById(R.id.textTextshapedContent);
            text.setMaxLines(CustomTextshapedBuilder.MAX_LINES_IN_TEXT);
            text.setText(sharedPrefs.getString(CUSTOMTEXTSHAPED_TEXT_SP_KEY, getString(R.string.textshaped_text_default)));

            try {
                Spinner modeSpinner = ((Spinner)dialog.findViewById(R.id.spinnerTextshapedMode));
                modeSpinner.setSelection(sharedPrefs.getInt(CUSTOMTEXTSHAPED_MODE_SP_KEY, 0));

                Spinner toppingSpinner = ((Spinner)dialog.findViewById(R.id.spinnerTextshapedDecoration));
                toppingSpinner.setSelection(sharedPrefs.getInt(CUSTOMTEXTSHAPED_TOPPING_SP_KEY, 0));

                Switch shakySwitch = (Switch) dialog.findViewById(R.id.switchTextshapedShaky);
                shakySwitch.setChecked(sharedPrefs.getBoolean(CUSTOMTEXTSHAPED_SHAKY_SP_KEY, true));
            } catch (Exception e) { e.printStackTrace(); }

            // We override standard listener immediately after show() to prevent automatic dialog close on invalid input
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The views are looked up through currentDialog, so this relies on the text
                    // dialog still being the dialog last passed to showDialog.
                    TextView content = (TextView) currentDialog.findViewById(R.id.textTextshapedContent);
                    Spinner mode = (Spinner) currentDialog.findViewById(R.id.spinnerTextshapedMode);
                    Spinner deco = (Spinner) currentDialog.findViewById(R.id.spinnerTextshapedDecoration);
                    Switch shaky = (Switch) currentDialog.findViewById(R.id.switchTextshapedShaky);

                    // Spinner positions index straight into the enum values() arrays, so the
                    // spinner entries must follow the enums' declaration order.
                    int modeIdx = mode.getSelectedItemPosition();
                    int decoIdx = deco.getSelectedItemPosition();

                    CustomTextshapedBuilder.PhotoMappingMode[] modes = CustomTextshapedBuilder.PhotoMappingMode.values();
                    CustomTextshapedBuilder.ForegroundDecoration[] decos = CustomTextshapedBuilder.ForegroundDecoration.values();

                    customTextshapedBuilder.setShaky(shaky.isChecked());
                    customTextshapedBuilder.setDecoration(decos[decoIdx]);
                    CustomTextshapedBuilder.SettingTextResult result = customTextshapedBuilder.setText(content.getText().toString(), modes[modeIdx]);

                    // Validation errors go on the text field and the dialog stays open. On success
                    // the waiting dialog replaces this one through showDialog, the inputs are
                    // saved and the builder starts.
                    switch (result) {
                        case EMPTY:
                            content.setError(getString(R.string.textshaped_error_empty));
                            break;
                        case TOO_LONG:
                            content.setError(getString(R.string.textshaped_error_too_long));
                            break;
                        case TOO_MANY_LINES:
                            content.setError(getString(R.string.textshaped_error_too_many_lines));
                            break;
                        case LINE_TOO_LONG:
                            content.setError(getString(R.string.textshaped_error_line_too_long));
                            break;
                        default:
                            showDialog(waitingDialog);

                            // save settings for possible further "create-new-collage" events
                            sharedPrefs.edit()
                                    .putString(CUSTOMTEXTSHAPED_TEXT_SP_KEY, content.getText().toString())
                                    .putBoolean(CUSTOMTEXTSHAPED_SHAKY_SP_KEY, shaky.isChecked())
                                    .putInt(CUSTOMTEXTSHAPED_MODE_SP_KEY, modeIdx)
                                    .putInt(CUSTOMTEXTSHAPED_TOPPING_SP_KEY, decoIdx).apply();

                            customTextshapedBuilder.start();
                            break;
                    }
                }
            });

        }
        else {
            // else, start normal collage build procedure
            try {
                // first check if template needs to be updated
                String url = webresponse.optString("url", null);
                currentCollageModel = webresponse.getString("model");
                currentCollagePack = webresponse.getString("pack");
                // "version" defaults to "1"; "url" is optional and null when absent.
                int version = Integer.parseInt(webresponse.optString("version", "1"));

                // does it need to be updated really?
                if (templateManager.isPackUpToDate(currentCollagePack, version) || url == null) {
                    // no, we can start this pack
                    Log.i("Template manager", "Selected template pack is up to date: " + currentCollagePack);
                    setNewCollage(Collage.createFromTemplate(getFilesDir(), getAssets(), Static.getContext(), currentCollagePack, currentCollageModel), reusePhotosInNewCollage, true);
                    AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "loaded", "Template loaded", templateManager.getReadableTemplateSignature(Static.getCollage()));
                    if (url != null) {
                        // the template came with a download url: show the launch interstitial
                        displayInterstitialAd(interstitialAdOnLaunch);
                    }
                } else {
                    // yes, we have to download new template pack.
                    Log.i("Template manager", "Downloading " + url);
                    (new FileDownloader(this, this)).execute(new String[]{url, currentCollagePack + ".zip"});
                }
            }

            // in case we have received a corrupted pack or have failed to create a collage with it,
            // invalidate that pack.
            catch (XML.InsufficientVersion insufficient) {
                // Invite the user to update the application
                showOutOfDateDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
                showToastMessage(getString(R.string.template_corrupted));
                templateManager.invalidatePack(currentCollagePack);
                startTemplateSelection();
            }
        }
    }

    /**
     * Needs read access to external storage. The first call may request it under MAKE_AUTOCOLLAGE;
     * the permission result calls back with false, so a denial re-enables the UI, shows a toast
     * and loads a default collage if none exists. With the permission, restoration starts from
     * scratch and the launch ad is offered.
     */
    public void beginAutocollage(boolean requestPermissionIfNeeded) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (requestPermissionIfNeeded)
                ActivityCodeMapping.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, ActivityCodeMapping.Action.MAKE_AUTOCOLLAGE, 0);
            else {
                setUIActionsEnabledInMainView(true);
                showToastMessage(getString(R.string.message_files_permission_revoked));
                if (!Static.hasCollage()) loadDefaultCollageModel();
            }
        }
        else {
            CollageRestoration.start(this, null);
            AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "loaded", "Autocollage", null);
            displayInterstitialAd(interstitialAdOnLaunch);
        }
    }


    public void showToastMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null tip does nothing; the custom toast is inflated once and reused, with only its text
     * replaced.
     */
    public void showTipToastMessage(String tipMessage) {
        if (tipMessage != null) {
            if (tipToast == null) {
                View layout = getLayoutInflater().inflate(R.layout.tip_toast, (ViewGroup) findViewById(R.id.layoutTipToastRoot));
                tipToast = new Toast(getApplicationContext());
                tipToast.setGravity(Gravity.BOTTOM, 0, 30);
                tipToast.setDuration(Toast.LENGTH_LONG);
                tipToast.setView(layout);
            }

            TextView text = (TextView) tipToast.getView().findViewById(R.id.textTipToastMessage);
            text.setText(tipMessage);

            tipToast.show();
        }
    }


    public void shareToPreferredAppsClick(View view) throws IOException {
        String appName = null;
        // Each share button maps to one target package name; any other id leaves appName null for
        // shareToX.
        switch (view.getId()) {
            case R.id.buttonInstagram:
                appName = "com.instagram.android";
                break;
            case R.id.buttonVkontakte:
                appName = "com.vkontakte.android";
                break;
            case R.id.buttonFacebook:
                appName = "com.facebook.katana";
                break;
            case R.id.fbmessengerButton:
                appName = "com.facebook.orca";
                break;
            case R.id.telegramButton:
                appName = "org.telegram.messenger";
                break;
            case R.id.hangoutsButton:
                appName = "com.google.android.talk";
                break;
            case R.id.googleplusButton:
                appName = "com.google.android.apps.plus";
                break;
            case R.id.whatsappButton:
                appName = "com.whatsapp";
                break;
        }

        boolean result = imgExporter.shareToX(exportImage.getBitmap(), appName, this, getString(R.string.outgoing_text));
        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "share", "Collage shared to " + appName, templateManager.getReadableTemplateSignature(Static.getCollage()));
        // The error toast appears only when sharing failed while a collage exists.
        if (Static.getCollage() != null && !result) showToastMessage(getString(R.string.sharing_error_message));
    }


    // --- dialogs ---

    public void showOutOfDateDialog() {
        // Not cancelable; OK returns to template selection.
        showDialog(new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this, R.style.CustomDialogStyle))
                .setTitle(getString(R.string.app_outofdate_notification))
                .setMessage(getString(R.string.app_outofdate_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTemplateSelection();
                    }
                })
                .create());
    }

    /**
     * Without write permission it either requests the permission (true) or, when called back after
     * a denial (false), shows a toast. Otherwise, under the activity lock, the previous export
     * image is freed, a collage-sized bitmap is rendered and shown, and the export screen opens;
     * running out of memory only shows a toast.
     */
    public void showExportLayout(boolean checkForPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (checkForPermission) {
                ActivityCodeMapping.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ActivityCodeMapping.Action.SHOW_EXPORT_LAYOUT, 0);
            }
            else {
                showToastMessage(getString(R.string.message_storage_permission_revoked));
            }
            return;
        }

        ImageView imageView = (ImageView) findViewById(R.id.finalImageView);
        synchronized (this) {
            recycleExportImage();
            System.gc();
            try {
                exportImage = AndroidBitmap.createColorBitmap(Static.getContext(), Static.getCollage().getWidth(), Static.getCollage().getHeight());
                renderingManager.renderImage(exportImage);
                imageView.setImageBitmap(exportImage.getBitmap());
                globalViewFlipper.setDisplayedChild(EXPORT_VIEW_LAYOUT);
            }
            catch (OutOfMemoryError e) {
                showToastMessage(getString(R.string.export_fail_memory));
            }
        }
    }

    public void flipViewClick(View v)
    {
        // Every branch shares the same slide-in animation; only the displayed child differs.
        panelViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(), true));

        switch(v.getId())
        {
            case R.id.buttonSettings:
                panelViewFlipper.setDisplayedChild(SETTINGS_MENU_LAYOUT);
                HorizontalScrollView settingsScrollView = (HorizontalScrollView) findViewById(R.id.settingsScrollView);
                // Scrolls the panel from x = 200 back to 0 over SCROLL_PANEL_ANIM_DURATION, unless
                // a touch cancels it first.
                panelScrollingAnim = ObjectAnimator.ofInt(settingsScrollView, "scrollX", 200, 0).setDuration(SCROLL_PANEL_ANIM_DURATION);
                panelScrollingAnim.start();
                break;

            case R.id.buttonExport:
                // If the export ad is shown, its onAdClosed opens the export screen; otherwise the
                // export screen opens at once.
                if (!displayInterstitialAd(interstitialAdOnExport)){
                    showExportLayout(true);
                }
                break;

            case R.id.buttonBackToMainFromSettings:
                panelViewFlipper.setDisplayedChild(MAIN_MENU_LAYOUT);
                break;

            case R.id.buttonFrameColorAdjust:
                panelViewFlipper.setDisplayedChild(FRAME_COLOR_MENU_LAYOUT);
                HorizontalScrollView colorsScrollView = (HorizontalScrollView) findViewById(R.id.colorsScrollView);
                panelScrollingAnim = ObjectAnimator.ofInt(colorsScrollView, "scrollX", 200, 0).setDuration(SCROLL_PANEL_ANIM_DURATION);
                panelScrollingAnim.start();
                break;

            case R.id.buttonBackToSettingsFromFrameColor:
                panelViewFlipper.setDisplayedChild(SETTINGS_MENU_LAYOUT);
                break;


            case R.id.buttonFrameThicknessAdjust:
                panelViewFlipper.setDisplayedChild(FRAME_THICKNESS_SEEK_BAR_MENU_LAYOUT);
                break;

            case R.id.buttonFrameSlopeAdjust:
                panelViewFlipper.setDisplayedChild(FRAME_SLOPE_SEEK_BAR_MENU_LAYOUT);
                break;

            case R.id.buttonFrameRoundingAdjust:
                panelViewFlipper.setDisplayedChild(CORNER_ROUNDING_SEEK_BAR_MENU_LAYOUT);
                break;

            case R.id.buttonBrightnessAdjust:
                panelViewFlipper.setDisplayedChild(BRIGHTNESS_ADJUST_SEEK_BAR_LAYOUT);
                break;

            case R.id.buttonSaturationAdjust:
                panelViewFlipper.setDisplayedChild(SATURATION_ADJUST_SEEK_BAR_LAYOUT);
                break;

            case R.id.buttonHueAdjust:
                panelViewFlipper.setDisplayedChild(HUE_ADJUST_SEEK_BAR_LAYOUT);
                break;

            case R.id.buttonBackToSettingsFromCornerRounding:
            case R.id.buttonBackToSettingsFromFrameThickness:
            case R.id.buttonBackToSettingsFromFrameSlope:
            case R.id.buttonBackToSettingsFromBrightness:
            case R.id.buttonBackToSettingsFromSaturation:
            case R.id.buttonBackToSettingsFromHue:
                panelViewFlipper.setDisplayedChild(SETTINGS_MENU_LAYOUT);
                break;
        }
    }

    /**
     * Saturated colours and the nature presets also reset the global hue to its default and save
     * an offset of 0; gray, white, black, the gradients, the stripes, the random colours and the
     * custom background keep the hue. An unknown id falls back to white, and the task starts in
     * every case.
     */
    public void frameColorButtonClick(View v)
    {
        boolean resetHue = false;

        switch (v.getId())
        {
            case R.id.buttonCustomBg:
                framesColorizationTask.switchMode(Colorizer.Mode.CUSTOM_BACKGROUND);
                break;
                
            case R.id.buttonRed:
                resetHue = true;
                framesColorizationTask.switchColor(Color.RED);
                break;
            case R.id.buttonOrange:
                resetHue = true;
                framesColorizationTask.switchColor(Color.ORANGE);
                break;
            case R.id.buttonYellow:
                resetHue = true;
                framesColorizationTask.switchColor(Color.YELLOW);
                break;
            case R.id.buttonGreen:
                resetHue = true;
                framesColorizationTask.switchColor(new Color(0, 200, 0, 255));
                break;
            case R.id.buttonBlue:
                resetHue = true;
                framesColorizationTask.switchColor(new Color(0, 0, 200, 255));
                break;
            case R.id.buttonPurple:
                resetHue = true;
                framesColorizationTask.switchColor(new Color(200, 0, 200, 255));
                break;
            case R.id.buttonGray:
                framesColorizationTask.switchColor(Color.GRAY);
                break;
            case R.id.buttonWhite:
                framesColorizationTask.switchColor(Color.WHITE);
                break;
            case R.id.buttonBlack:
                framesColorizationTask.switchColor(Color.BLACK);
                break;
            case R.id.buttonColorsGreenGrass:
                resetHue = true;
                framesColorizationTask.switchMode(Colorizer.Mode.GREEN_GRASS);
                break;
            case R.id.buttonColorsBlueWater:
                resetHue = true;
                framesColorizationTask.switchMode(Colorizer.Mode.BLUE_WATER);
                break;
            case R.id.buttonColorsRedBerries:
                resetHue = true;
                framesColorizationTask.switchMode(Colorizer.Mode.RED_BERRIES);
                break;
            case R.id.buttonColorsBrownCoffee:
                resetHue = true;
                framesColorizationTask.switchMode(Colorizer.Mode.BROWN_COFFEE);
                break;
            case R.id.buttonColorsSandySand:
                resetHue = true;
                framesColorizationTask.switchMode(Colorizer.Mode.SANDY_SAND);
                break;
            case R.id.buttonColorsRainbow:
                framesColorizationTask.switchMode(Colorizer.Mode.RAINBOW_GRADIENT);
                break;
            case R.id.buttonColorsMetallic:
                framesColorizationTask.switchMode(Colorizer.Mode.METALLIC_GRADIENT);
                break;
            case R.id.buttonColorsDanger:
                framesColorizationTask.switchMode(Colorizer.Mode.DANGER_STRIPES);
                break;
            case R.id.buttonColorsStrange:
                framesColorizationTask.switchMode(Colorizer.Mode.RANDOM_COLORS);
                break;
            default:
                framesColorizationTask.switchColor(Color.WHITE);
        }

        if (resetHue) {
            renderingManager.setHue(RenderingManager.DEFAULT_HUE, false);
            Static.getCollage().stateSaveCollageAdjustment("hue_offset", 0);
        }

        framesColorizationTask.start();
    }


    /**
     * Opens a chooser for JPEG content under LOAD_CUSTOM_BACKGROUND; input stays blocked until
     * onActivityResult handles the result.
     */
    public void loadCustomBackgroundButtonClick(View view) {
        setUIActionsEnabledInMainView(false);

        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ActivityCodeMapping.startActivityForResult(this, Intent.createChooser(intent, getString(R.string.choose_img_source)) , ActivityCodeMapping.Action.LOAD_CUSTOM_BACKGROUND);
    }



    /**
     * A missing view is ignored; hiding uses GONE, so the view also frees its layout space.
     */
    public void setViewVisibility(int viewId, boolean isVisible) {
        View view = findViewById(viewId);

        if (view != null) {
            if (!isVisible) {
                view.setVisibility(View.GONE);
            }
            else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Synchronized on the activity, the same lock used by showExportLayout and saveButtonClick; it
     * waits on the shared context before recycling and then clears the field.
     */
    public synchronized void recycleExportImage() {
        Static.getContext().waitForTask(false);
        Bitmap.recycle(exportImage);
        exportImage = null;
    }

    /**
     * Both leave buttons return to the main screen and free the export image; the new-collage
     * button also reopens template selection.
     */
    public void exportLayoutButtonClick(View v) {
        globalViewFlipper.setAnimation(null);

        switch (v.getId()) {
            case R.id.buttonQuitFeedback:
                recycleExportImage();
                globalViewFlipper.setDisplayedChild(MAIN_VIEW_LAYOUT);
                break;
            case R.id.buttonCreateNewCollage:
                globalViewFlipper.setDisplayedChild(MAIN_VIEW_LAYOUT);
                recycleExportImage();
                startTemplateSelection();
                break;
            case R.id.buttonContactSupport2:
                feedbackRequest.askForUserFeedback();
                break;
        }
    }



    // --- stuff having to do with life cycle ---

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses whichever dialog showDialog last showed; the download dialog is handled
        // separately because it is not shown through showDialog.
        showDialog(null);

        if (fileDownloadingDialog.isShowing()) {
            fileDownloadingDialog.dismiss();
        }

        ((ImageView) findViewById(R.id.finalImageView)).setImageBitmap(null);
        renderingManager.cleanUp();
        AppServerConnection.getInstance().cancelConfigJobs();
    }

    @Override
    protected void onStop() {
        // The alarm uses the same broadcast intent with request code 0 on each stop, so per
        // AlarmManager the new alarm replaces the one scheduled earlier.
        NotificationReceiver.resetNotificationTimeout(this);

        Intent intent = new Intent(getBaseContext(), NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime wakeup alarm: first about an hour after leaving, then
        // about every 72 hours (259 200 000 ms). The times are inexact.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                259200000, pendingIntent);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registration is skipped when the receiver is still registered; the full redraw
        // refreshes the GL preview.
        NotificationReceiver.resetNotificationTimeout(this);

        registerReceiver();

        renderingManager.completeRedraw();
    }

    @Override
    protected void onPause() {
        // Leaving while on the export screen returns to the main screen and frees the large export
        // bitmap.
        if (globalViewFlipper.getDisplayedChild() == EXPORT_VIEW_LAYOUT) {
            globalViewFlipper.setAnimation(null);
            globalViewFlipper.setDisplayedChild(MAIN_VIEW_LAYOUT);
            recycleExportImage();
        }

        // The collage XML is saved on every pause, and the camera is stopped so the preview does
        // not outlive the visible screen.
        Static.saveCollageXml(getFilesDir());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        isReceiverRegistered = false;
        stopInlineCamera();
        super.onPause();
    }

    /**
     * The stored referrer gets a content tag and is appended after "&" to the store request; the
     * store app scheme is tried first, and the web store page is used when no app handles it.
     */
    public void installFullApp(View view) {
        // upgrade
        String referralString = sharedPrefs.getString("referrer", "");
        Referrer referrer = new Referrer(referralString);
        referrer.setUtmContent("remove_ads_button");
        referralString = "&" + referrer.createReferralString();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + FULL_APP_NAME + referralString)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + FULL_APP_NAME + referralString)));
        }

        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "purchase", "Get full version event", null);
    }

    /**
     * Same store-app-then-web fallback, for this application's own package.
     */
    public void rateApp(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        // Saves the launching intent's notification id (0 without an intent), so onCreate can skip
        // a notification already handled before recreation.
        super.onSaveInstanceState(outBundle);

        if (getIntent() != null) {
            long notifTimestamp = getIntent().getLongExtra("notification-id", 0);
            outBundle.putLong(PUSH_NOTIFICATION_TIMESTAMP_KEY, notifTimestamp);
        }
        else {
            outBundle.putLong(PUSH_NOTIFICATION_TIMESTAMP_KEY, 0);
        }
    }

    /**
     * The view fields start null and must be injected before aligning, panel switching or export
     * is used; the methods that use them do not check for null.
     */
    public void setPhotoAligningView(AnimatedImageView photoAligningView) {
        this.photoAligningView = photoAligningView;
    }

    public void setPanelViewFlipper(ViewFlipper panelViewFlipper) {
        this.panelViewFlipper = panelViewFlipper;
    }

    public void setGlobalViewFlipper(ViewFlipper globalViewFlipper) {
        this.globalViewFlipper = globalViewFlipper;
    }

    public AligningImageViewListener getAligningImageViewListener() {
        return aligningImageViewListener;
    }

    public RenderingManager getRenderingManager() {
        return renderingManager;
    }

    /**
     * -1 marks an adjustment that is not stored, and such values leave the renderer untouched; 0
     * counts as a stored value. Example: a stored hue of 0.3 calls setHue(0.3), while a missing
     * brightness keeps the current luminosity.
     */
    public void reapplyCollageAdjustments(Collage collage) {
        // re-apply global color corrections for new collage
        float hueVal = collage.stateGetCollageAdjustment("hue_offset", -1);
        if (hueVal >= 0) {
            renderingManager.setHue(hueVal, false);
        }
        float brightnessVal = collage.stateGetCollageAdjustment("brightness", -1);
        if (brightnessVal >= 0) {
            renderingManager.setLuminosity(brightnessVal);
        }
        float saturationVal = collage.stateGetCollageAdjustment("saturation", -1);
        if (saturationVal >= 0) {
            renderingManager.setSaturation(saturationVal);
        }
    }

    public void saveButtonClick(View view) throws IOException{
        synchronized (this) {
            // Saves only when an export image exists, under the same lock that recycles it; the
            // analytics event below is sent either way.
            if (exportImage != null) {
                imgExporter.saveImageToDevice(exportImage.getBitmap());

                Toast.makeText(
                        this,
                        getString(R.string.export_folder_path_message),
                        Toast.LENGTH_SHORT).show();
            }
        }
        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "share", "Collage saved to file", templateManager.getReadableTemplateSignature(Static.getCollage()));
    }

    public void shareButtonClick(View view) throws IOException {
        imgExporter.dispatchShareIntent(exportImage.getBitmap(), this, getString(R.string.outgoing_text));
        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "share", "Collage shared (somewhere)", templateManager.getReadableTemplateSignature(Static.getCollage()));
    }


    /**
     * The registration is local and filtered on "registrationComplete"; the flag prevents a
     * duplicate registration.
     */
    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * True only on success. For a resolvable error a dialog is shown and false is still returned;
     * an unresolvable error returns false without a dialog.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * With "from-notification" set: an empty action list only logs an event, a list without
     * "show_dlg" runs its actions without a dialog, and otherwise the dialog is shown. The flag is
     * then removed and set to false so this intent is not handled twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // app started from notification -> some actions are required
        if (intent != null && intent.getBooleanExtra("from-notification", false)) {
            String[] actionList = intent.getStringArrayExtra("actions");
            if (AppGcmListenerService.actionListIsEmpty(actionList)) {
                AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "notifications", "App opened from notification", null);
            }
            else if (!AppGcmListenerService.stringArrayContainsElement("show_dlg", actionList)) {
                //show no dialog and just perform something
                new CloudMessageDialogListener(this, actionList).performActions(false);
            }
            else {
                showNotificationDialog(intent);
            }

            intent.removeExtra("from-notification");
            intent.putExtra("from-notification", false);
        }

        // app started to do autocollage
        if (intent != null && intent.getBooleanExtra("autocollage-wahahaha", false)) {
            AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "notifications", "App opened by autocollage", null);

            // start from scratch or from the stored project
            if (intent.getBooleanExtra("autocollage-from-scratch", false)) {
                CollageRestoration.start(this, null);
            }
            else {
                String projectXml = Static.restoreCollageXml(getFilesDir());
                CollageRestoration.start(this, projectXml);
            }
        }
    }

    private void showNotificationDialog(final Intent invokeIntent) {
        // Posted to the UI thread. The dialog is shown directly, not through showDialog, so it is
        // not tracked in currentDialog; analytics events follow for the store-page actions in the
        // list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = invokeIntent.getStringExtra("title");
                String message = invokeIntent.getStringExtra("message");
                String[] actionList = invokeIntent.getStringArrayExtra("actions");

                if (AppGcmListenerService.stringArrayContainsElement("show_dlg", actionList)) {
                    CloudMessageDialog cmd = new CloudMessageDialog(MainWorkActivity.this, title, message, actionList);
                    AlertDialog messageDialog = cmd.makeMessageDialog();
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {}
                    });
                    messageDialog.show();

                    if (AppGcmListenerService.stringArrayContainsElement("gp_open_free", actionList)) {
                        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "notifications", "Dialog opened from notification", "Open free version page");
                    }
                    if (AppGcmListenerService.stringArrayContainsElement("gp_open_full", actionList)) {
                        AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "notifications", "Dialog opened from notification", "Open full version page");
                    }
                }
            }
        });
    }

    @Override
    public void onFileDownloadStarted() {
        // Indeterminate and non-cancelable until the file size is known.
        fileDownloadingDialog.setIndeterminate(true);
        fileDownloadingDialog.setProgressNumberFormat(" ");
        fileDownloadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fileDownloadingDialog.setCancelable(false);
        fileDownloadingDialog.show();
    }

    @Override
    public void onFileDownloadSizeGot(int fileSize) {
        // Sizes are shown in KB. Example: 250000 bytes gives a max of 244; a non-positive size
        // hides both the number and percent text.
        if (fileSize > 0) {
            fileDownloadingDialog.setIndeterminate(false);
            fileDownloadingDialog.setMax(fileSize/1024);
            fileDownloadingDialog.setProgressNumberFormat("%1d / %2d KB");
        }
        else {
            fileDownloadingDialog.setProgressNumberFormat(null);
            fileDownloadingDialog.setProgressPercentFormat(null);
        }
    }

    @Override
    public void onFileDownloadProgress(int bytesDownloaded) {
        // Divided by 1024 so progress uses the same KB units as the max.
        fileDownloadingDialog.setProgress(bytesDownloaded /1024);
    }

    @Override
    public void onFileDownloadSuccess(FileDownloader downloader, String zip) {
        // The downloaded zip is parsed into the pack before the collage is built from it, and the
        // dialog is dismissed in every outcome. A generic failure reopens template selection but
        // does not invalidate the pack.
        try {
            templateManager.parseZip(zip, currentCollagePack, true);
            setNewCollage(Collage.createFromTemplate(getFilesDir(), getAssets(), Static.getContext(), currentCollagePack, currentCollageModel), reusePhotosInNewCollage, true);
            AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, "loaded", "Template loaded", templateManager.getReadableTemplateSignature(Static.getCollage()));
            // displays AdMob interstitial intended to work on launch
            displayInterstitialAd(interstitialAdOnLaunch);
        }
        catch (XML.InsufficientVersion insufficient) {
            // Invite the user to update the application
            showOutOfDateDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
            showToastMessage(getString(R.string.pack_download_fail));
            startTemplateSelection();
        }
        finally {
            if (fileDownloadingDialog.isShowing()) {
                fileDownloadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onFileDownloadFailed(FileDownloader downloader) {
        // standard message: try again?
        showToastMessage(getString(R.string.downld_fail_retry));
        // A failed download dismisses the dialog and reopens template selection.
        if (fileDownloadingDialog.isShowing()) {
            fileDownloadingDialog.dismiss();
        }
        startTemplateSelection();
    }

    @Override
    public void onPhotoLoadingFinished(boolean noErrors) {
        // Called by LoadPhotoTask; the toast appears only without errors, and the UI is re-enabled
        // in both cases.
        renderingManager.completeRedraw();
        if (noErrors) {
            showToastMessage(getString(R.string.img_loaded));
        }
        setUIActionsEnabledInMainView(true);
    }

    public Tracker getAnalyticsDefaultTracker() {
        return analyticsDefaultTracker;
    }

    public void sendEmail(View view) throws IOException {
        imgExporter.sendViaEmail(exportImage.getBitmap(), this);
    }

    /**
     * READ_EXTERNAL_STORAGE is listed only from Jelly Bean on. Only permissions not yet granted
     * and marked dangerous are requested; an unknown permission is logged and skipped. NO_ACTION
     * means the permission result leads to nothing further.
     */
    void requestPermissions() {
        final String[] ALL_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK } :
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK };
        List<String> permissions = new ArrayList<String>();
        for (String permission : ALL_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(MainWorkActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                // request only dangerous permissions
                try {
                    PermissionInfo info = getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    if (info.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                        permissions.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if (permissions.size() > 0) {
            ActivityCodeMapping.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    ActivityCodeMapping.Action.NO_ACTION, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each case acts only when exactly one grant result arrives, matching the single
        // permission each of these requests asks for.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (ActivityCodeMapping.getAction(requestCode)) {
            case LOAD_FROM_CAMERA:
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        imgLoader.startImageLoading(ImageLoader.ImageSource.CAMERA, ActivityCodeMapping.getActionParameter(requestCode), 1);
                    } else {
                        // Permission Denied
                        setUIActionsEnabledInMainView(true);
                        showToastMessage(getString(R.string.message_camera_permission_revoked));
                    }
                }
                break;

            case START_INLINE_CAMERA:
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The slot id carried on the request is selected before the camera starts
                        // on the selected slot.
                        Static.getCollage().selectPhotoslot(ActivityCodeMapping.getActionParameter(requestCode));
                        startInlineCamera();
                    } else {
                        // Permission Denied
                        showToastMessage(getString(R.string.message_camera_permission_revoked));
                    }
                }
                break;

            case SHOW_EXPORT_LAYOUT:
                if (grantResults.length == 1) {
                    // reports a revoked permission by itself
                    showExportLayout(false);
                }
                break;

            case MAKE_AUTOCOLLAGE:
                if (grantResults.length == 1) {
                    // handles a revoked permission by itself
                    beginAutocollage(false);
                }
                break;
        }
    }

    public boolean openHelpOverlayIfNeeded() {
        boolean shown = true;
        // The overlay shows while the flag is true (the default) and the method returns true;
        // callers show the tip only when it returns false.
        if(this.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(HELP_OVERLAY_FLAG, true)) // Show help until user opts out
        {
            findViewById(R.id.helpOverlay).setVisibility(FrameLayout.VISIBLE);
        }
        else {
            shown = false;
        }
        return shown;
    }

    public void closeHelpOverlay(View view) {
        CheckBox helpDoNotShowAgain = (CheckBox) findViewById(R.id.helpCheckbox);

        // Opting out is persisted with commit only when the checkbox is checked; the overlay is
        // hidden either way.
        if(helpDoNotShowAgain.isChecked())
        {
            this.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(HELP_OVERLAY_FLAG, false).commit();
        }

        findViewById(R.id.helpOverlay).setVisibility(FrameLayout.GONE);
    }
}
