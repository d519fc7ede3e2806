package xyz.quaverex.picturejam;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

/**
 * Packs an action and an integer parameter into a request code of activity results and permission
 * requests, and unpacks it again. A code is (action ordinal << 12) | MARKER | parameter, so it
 * stays within the low 16 bits that the support library accepts. Codes without the marker bit come
 * from elsewhere (e.g. 9000 of the Play services dialog) and decode to NO_ACTION.
 */
public class ActivityCodeMapping {

    public enum Action {
        LOAD_FROM_CAMERA,
        LOAD_FROM_GALLERY,
        LOAD_FROM_APP,
        LOAD_CUSTOM_BACKGROUND,
        SELECT_TEMPLATE,
        START_INLINE_CAMERA,
        SHOW_EXPORT_LAYOUT,
        MAKE_AUTOCOLLAGE,
        NO_ACTION
    }

    private static final int MARKER = 0x800;
    private static final int PARAMETER_MASK = 0x7FF;
    private static final int ACTION_SHIFT = 12;

    private static int getRequestCode(Action action, int param) {
        return action.ordinal() << ACTION_SHIFT | MARKER | (param & PARAMETER_MASK);
    }

    public static Action getAction(int requestCode) {
        int ordinal = requestCode >> ACTION_SHIFT;
        if ((requestCode & MARKER) == 0 || requestCode < 0 || ordinal >= Action.values().length) {
            return Action.NO_ACTION;
        }
        return Action.values()[ordinal];
    }

    public static int getActionParameter(int requestCode) {
        return requestCode & PARAMETER_MASK;
    }

    public static void requestPermissions(Activity activity, String[] permissions, Action action, int param) {
        ActivityCompat.requestPermissions(activity, permissions, getRequestCode(action, param));
    }

    public static void startActivityForResult(Activity activity, Intent intent, Action action, int param) {
        activity.startActivityForResult(intent, getRequestCode(action, param));
    }

    public static void startActivityForResult(Activity activity, Intent intent, Action action) {
        startActivityForResult(activity, intent, action, 0);
    }
}
