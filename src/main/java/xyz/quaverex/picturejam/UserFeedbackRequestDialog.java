/*
 * Builds an AlertDialog on the activity with three buttons: one opens an e-mail app addressed to
 * the support address, one calls the activity's rateApp, and one just closes the dialog. The
 * dialog is created here and handed to the activity's showDialog to be displayed.
 */
package xyz.quaverex.picturejam;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

/**
 * The contact-support dialog of the export screen: write to support by e-mail or rate the app.
 */
public class UserFeedbackRequestDialog {

    private final MainWorkActivity activity;

    public UserFeedbackRequestDialog(MainWorkActivity activity) {
        this.activity = activity;
    }

    public void askForUserFeedback() {
        // The ContextThemeWrapper applies CustomDialogStyle to this dialog alone, leaving the
        // activity's own theme unchanged.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogStyle))
                .setTitle(activity.getString(R.string.feedback_title))
                .setMessage(activity.getString(R.string.feedback_message))
                .setPositiveButton(activity.getString(R.string.feedback_write_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", activity.getString(R.string.support_email), null));
                        // A mailto SENDTO intent matches only apps that handle e-mail, so with
                        // none installed startActivity throws ActivityNotFoundException, which is
                        // caught and shown as a toast instead of ending the app.
                        try {
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            activity.showToastMessage(activity.getString(R.string.sharing_error_message));
                        }
                    }
                })
                .setNeutralButton(activity.getString(R.string.feedback_rate_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.rateApp(null);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel_button), null)
                .create();
        activity.showDialog(dialog);
    }
}
