package xyz.quaverex.picturejam.GCMessaging;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import xyz.quaverex.picturejam.AnalyticsHelper;
import xyz.quaverex.picturejam.MainWorkActivity;

/**
 * Performs the actions of a push message: "gp_open_free" and "gp_open_full" open the store page of
 * the free or the full app. As the listener of the message dialog's button it performs them when the
 * button is pressed.
 */
public class CloudMessageDialogListener implements DialogInterface.OnClickListener {

    private final MainWorkActivity activity;
    private final String[] actions;

    public CloudMessageDialogListener(MainWorkActivity activity, String[] actions) {
        this.activity = activity;
        this.actions = actions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        performActions(true);
    }

    /**
     * @param fromDialog true when the user asked for the actions in the message dialog (its opening
     *                   is recorded already); false when they run straight from the notification,
     *                   then each page opened is recorded here
     */
    public void performActions(boolean fromDialog) {
        if (AppGcmListenerService.stringArrayContainsElement("gp_open_free", actions)) {
            openStorePage(MainWorkActivity.FREE_APP_NAME);
            if (!fromDialog) {
                AnalyticsHelper.makeAnalyticsEvent(activity.getAnalyticsDefaultTracker(), "notifications",
                        "Page opened from notification", "Open free version page");
            }
        }
        if (AppGcmListenerService.stringArrayContainsElement("gp_open_full", actions)) {
            openStorePage(MainWorkActivity.FULL_APP_NAME);
            if (!fromDialog) {
                AnalyticsHelper.makeAnalyticsEvent(activity.getAnalyticsDefaultTracker(), "notifications",
                        "Page opened from notification", "Open full version page");
            }
        }
    }

    private void openStorePage(String appName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }
}
