package xyz.quaverex.picturejam.GCMessaging;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;

import xyz.quaverex.picturejam.MainWorkActivity;
import xyz.quaverex.picturejam.R;

/**
 * The dialog that shows a push message. Its OK button performs the message's actions; when there is
 * an action to perform, a cancel button closes the dialog without it.
 */
public class CloudMessageDialog {

    private final MainWorkActivity activity;
    private final String title, message;
    private final String[] actions;

    public CloudMessageDialog(MainWorkActivity activity, String title, String message, String[] actions) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.actions = actions;
    }

    public AlertDialog makeMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogStyle));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.ok_button), new CloudMessageDialogListener(activity, actions));
        if (AppGcmListenerService.stringArrayContainsElement("gp_open_free", actions)
                || AppGcmListenerService.stringArrayContainsElement("gp_open_full", actions)) {
            builder.setNegativeButton(activity.getString(R.string.cancel_button), null);
        }
        return builder.create();
    }
}
