/*
 * Installed as the default handler for uncaught exceptions, it turns the throwable into a text
 * report, hands it to BugReportSending through an intent and ends the process. The report and a
 * native-library failure flag travel as intent extras under REPORT_KEY and LIB_LOAD_ERROR_KEY. The
 * activity shows a dialog, posts the report over HTTP when the user agrees, restarts
 * MainWorkActivity unless the library flag is set, and exits.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Window;

import xyz.quaverex.picturejam.IOControl.HTTPPost;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String INTENT_ACTION_SEND_REPORT = "xyz.quaverex.SEND_BUG_REPORT";
    private static final String REPORT_KEY = "report";
    private static final String LIB_LOAD_ERROR_KEY = "lib_load_error";
    private static final int REPORT_SENDER_ID = 1;

    private final Context context;

    public static void use(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
    }

    private ExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        String NL = System.getProperty("line.separator");
        StringBuilder report = new StringBuilder("Exception caught." ).append(NL);
        report.append("App info: ").append(BuildConfig.APPLICATION_ID)
              .append(" version ").append(BuildConfig.VERSION_NAME)
                .append(" (").append(Integer.toString(BuildConfig.VERSION_CODE)).append("), ")
                .append(BuildConfig.BUILD_TYPE).append(" ").append(BuildConfig.FLAVOR)
                .append(NL);

        // Exact class match on the outermost throwable only; subclasses and causes do not set the
        // flag.
        boolean lib_load_error = ex.getClass().equals(UnsatisfiedLinkError.class);
        report.append(NL); //add more info at this place

        // Walks the cause chain, appending each throwable's class, message and stack frames until
        // the cause is null.
        do {
            ex.printStackTrace();
            report.append(NL).append(NL)
                  .append(ex.getClass().getCanonicalName());
            if (ex.getMessage() != null)
                report.append(": ").append(ex.getLocalizedMessage());
            report.append(NL);

            for (StackTraceElement el: ex.getStackTrace())
                report.append(el.toString()).append(NL);

            ex = ex.getCause();
        } while (ex != null);

        Intent intent = new Intent();
        intent.putExtra(REPORT_KEY, report.toString());
        intent.putExtra(LIB_LOAD_ERROR_KEY, lib_load_error);
        intent.setAction(INTENT_ACTION_SEND_REPORT);
        // NEW_TASK allows starting the activity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The process ends right after the report activity is requested.
        System.exit(1);
    }

    public static class BugReportSending extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setFinishOnTouchOutside(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialogStyle));
            builder.setTitle(getString(R.string.crash_notification));
            boolean lib_load_error = getIntent().getExtras().getBoolean(LIB_LOAD_ERROR_KEY, false);
            if (lib_load_error)
                builder.setMessage(R.string.crash_lib_loading_message);
            else
                builder.setMessage(getString(R.string.crash_message));
            DialogListener listener = new DialogListener();
            builder.setPositiveButton(getString(R.string.crash_allow_button), listener);
            builder.setNegativeButton(getString(R.string.crash_disallow_button), listener);
            AlertDialog alert = builder.create();
            alert.show();
            // The collage XML is saved to the files directory while the dialog is on screen.
            Static.saveCollageXml(getFilesDir());
        }

        private class DialogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either button ends the process; only the positive one posts the report first.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    HTTPPost req = new HTTPPost();
                    req.addParameter("id", REPORT_SENDER_ID);
                    req.addParameter("data", getIntent().getExtras().getString(REPORT_KEY));
                    req.send(getString(R.string.report_receiver_url));
                }
                if (!getIntent().getExtras().getBoolean(LIB_LOAD_ERROR_KEY, false)) {
                    Intent restart = new Intent(BugReportSending.this, MainWorkActivity.class);
                    restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(restart);
                }
                System.exit(1);
            }
        }
    }
}
