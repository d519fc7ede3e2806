/*
 * Builds the main work screen: it inflates the layout, looks up its views, and once the host
 * activity exists wires them to that activity and restores or starts a collage. Views are
 * collected in onViewCreated and used only in onActivityCreated, which the fragment lifecycle
 * calls afterwards, so the fields are set by then. The host must be a MainWorkActivity. It
 * receives the aligning view and both view flippers, and it supplies the rendering manager that
 * the seek bar listeners and the collage display share. Share buttons are hidden for packages that
 * cannot take an image share, and an ad banner is added once the remote configuration is
 * available.
 */
package xyz.quaverex.picturejam;

import Beatmup.Visual.AndroidGLDisplay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.IOControl.AppServerConnection;

/**
 * UI of MainWorkActivity
 */
public class MainWorkActivityFragment extends Fragment {

    /**
     * The framework recreates fragments through this public no-argument constructor, so it has to
     * stay.
     */
    public MainWorkActivityFragment() {}

    /**
     * GL surface bound to the rendering manager during workspace initialization.
     */
    private AndroidGLDisplay mainCollageDisplay;
    private AnimatedImageView photoAligningView;
    private ViewFlipper panelViewFlipper, globalViewFlipper;
    private SeekBar cornerRoundingSeekBar, frameThicknessSeekBar, frameSlopeSeekBar;
    private SeekBar brightnessAdjustSeekBar, saturationAdjustSeekBar, hueAdjustSeekBar;
    /**
     * Receives the ad view, which is created later inside the remote-config callback.
     */
    private FrameLayout adBannerLayout;
    private ImageButton getFullButton;
    /**
     * Share buttons: each one is hidden when its package is absent from the image-share handlers.
     */
    private ImageButton instagramButton;
    private ImageButton facebookButton;
    private ImageButton vkontakteButton;
    private ImageButton hangoutsButton;
    private ImageButton telegramButton;
    private ImageButton googleplusButton;
    private ImageButton fbmessengerButton;
    private ImageButton whatsappButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_work, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Each lookup returns null if the id is absent from fragment_main_work, which would then
        // fail in onActivityCreated with a NullPointerException.
        adBannerLayout = (FrameLayout) view.findViewById(R.id.adViewMain);
        globalViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipperMainAlignRate);
        panelViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        mainCollageDisplay = (AndroidGLDisplay) view.findViewById(R.id.collageView);
        photoAligningView = (AnimatedImageView) view.findViewById(R.id.photoAligningImageView);
        cornerRoundingSeekBar = (SeekBar) view.findViewById(R.id.cornerRoundingSeekBar);
        frameThicknessSeekBar = (SeekBar) view.findViewById(R.id.frameThicknessSeekBar);
        frameSlopeSeekBar = (SeekBar) view.findViewById(R.id.frameSlopeSeekBar);
        brightnessAdjustSeekBar = (SeekBar) view.findViewById(R.id.brightnessAdjustSeekBar);
        saturationAdjustSeekBar = (SeekBar) view.findViewById(R.id.saturationAdjustSeekBar);
        hueAdjustSeekBar = (SeekBar) view.findViewById(R.id.hueAdjustSeekBar);
        getFullButton = (ImageButton) view.findViewById(R.id.getAdFreeButton2);
        facebookButton = (ImageButton) view.findViewById(R.id.buttonFacebook);
        vkontakteButton = (ImageButton) view.findViewById(R.id.buttonVkontakte);
        instagramButton = (ImageButton) view.findViewById(R.id.buttonInstagram);
        hangoutsButton = (ImageButton) view.findViewById(R.id.hangoutsButton);
        telegramButton = (ImageButton) view.findViewById(R.id.telegramButton);
        googleplusButton = (ImageButton) view.findViewById(R.id.googleplusButton);
        fbmessengerButton = (ImageButton) view.findViewById(R.id.fbmessengerButton);
        whatsappButton = (ImageButton) view.findViewById(R.id.whatsappButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        final MainWorkActivity mwActivity = ((MainWorkActivity) getActivity());
        // social buttons
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        final List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!isAppInstalled(resInfo, "com.instagram.android")) instagramButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.facebook.katana")) facebookButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.whatsapp")) whatsappButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "org.telegram.messenger")) telegramButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.google.android.talk")) hangoutsButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.google.android.apps.plus")) googleplusButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.facebook.orca")) fbmessengerButton.setVisibility(View.GONE);
        if (!isAppInstalled(resInfo, "com.vkontakte.android")) vkontakteButton.setVisibility(View.GONE);
        // creating ad banner
        final Context appContext = mwActivity.getApplicationContext();
        // The runnable is deferred until the app server configuration is ready. It reads the
        // config with the application context and builds the view with the activity.
        AppServerConnection.getInstance().whenConfigAvailable(mwActivity, new Runnable() {
            @Override public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                // A missing key falls back to the built-in default id, and the value "none" turns
                // the banner off.
                String adId = RemoteAppConfig.getInstance().readConfig(appContext, "main-top-banner-id", "ca-app-pub-0000000000000000/0000000000");
                if (adId != null  &&  !adId.equals("none")) {
                    AdView mainAdView = new AdView(mwActivity);
                    // SMART_BANNER lets the ad size follow the screen width.
                    mainAdView.setAdSize(AdSize.SMART_BANNER);
                    mainAdView.setAdUnitId(adId);
                    if (mainAdView.getAdSize() != null || mainAdView.getAdUnitId() != null) mainAdView.loadAd(adRequest);
                    adBannerLayout.addView(mainAdView);
                }
            }
        });
        // initialize photoslot aligning view
        photoAligningView.actionListener = mwActivity.getAligningImageViewListener();
        photoAligningView.setRotationEnabled(true);
        photoAligningView.setPadding(0.25f);

        // pass view instance of the activity
        mwActivity.setPhotoAligningView(photoAligningView);
        mwActivity.setPanelViewFlipper(panelViewFlipper);
        mwActivity.setGlobalViewFlipper(globalViewFlipper);

        // binding seekbars
        cornerRoundingSeekBar.setOnSeekBarChangeListener(new CornerRadiusChangingListener(mwActivity.getRenderingManager()));
        frameThicknessSeekBar.setOnSeekBarChangeListener(new BorderWidthChangingListener(mwActivity.getRenderingManager()));
        frameSlopeSeekBar.setOnSeekBarChangeListener(new BorderSlopeChangingListener(mwActivity.getRenderingManager()));
        brightnessAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.BRIGHTNESS));
        saturationAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.SATURATION));
        hueAdjustSeekBar.setOnSeekBarChangeListener(new CollageAdjustmentChangingListener(mwActivity.getRenderingManager(), CollageAdjustmentChangingListener.AdjustmentParameter.HUE));

        // Workspace initialization
        String projectXml = Static.restoreCollageXml(getActivity().getFilesDir());

        RenderingManager renderingManager = mwActivity.getRenderingManager();
        // The display is bound in both branches, before any collage is set or restored.
        renderingManager.bindDisplay(mainCollageDisplay);
        // A collage already held in Static is reused as is. It is set on the renderer, zoom limits
        // and its adjustments are reapplied, and each frame button is shown only if the collage
        // supports that adjustment.
        if (Static.hasCollage()) {
            Collage restoreCollage = Static.getCollage();
            renderingManager.setCollage(restoreCollage);
            mwActivity.setCollagePreviewZoomConstraints();
            mwActivity.reapplyCollageAdjustments(restoreCollage);
            mwActivity.setViewVisibility(R.id.buttonFrameColorAdjust, restoreCollage.hasColorizableSlots() || restoreCollage.hasColorizableBackground());
            mwActivity.setViewVisibility(R.id.buttonFrameRoundingAdjust, restoreCollage.isCornerRadiusAdjustable());
            mwActivity.setViewVisibility(R.id.buttonFrameThicknessAdjust, restoreCollage.isBorderWidthAdjustable());
            mwActivity.setViewVisibility(R.id.buttonFrameSlopeAdjust, restoreCollage.isBorderSlopeAdjustable());
        } else {
            Intent intent = getActivity().getIntent();
            // With the autocollage-wahahaha extra set, no collage is restored or generated here;
            // only a debug log is written.
            if (intent != null  &&  intent.getBooleanExtra("autocollage-wahahaha", false)) {
                Log.d("Picturejam", "Collage suggestion: ignoring existing XML");
            } else {
                try {
                    // Stored XML leads to restoration, and otherwise an automatic collage is
                    // started. Any exception from either one falls back to the default model plus
                    // a starter hint toast.
                    if (projectXml != null) CollageRestoration.start(mwActivity, projectXml);
                    else mwActivity.beginAutocollage(true);
                } catch (Exception e) {
                    mwActivity.loadDefaultCollageModel();
                    mwActivity.showTipToastMessage(mwActivity.getString(R.string.starter_hint));
                }
            }
        }
    }

    /**
     * Matches by substring, so any package name that contains appName counts: "a.b" also matches
     * "a.b.c". An empty list gives false.
     */
    private static boolean isAppInstalled(List<ResolveInfo> resInfo, String appName) {
        for (int i=0; i<resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains(appName)) return true;
        }
        return false;
    }
}
