// Stand-in for the Beatmup library (not served by any registry): the timer that gesture hold
// events run on, a Handler of the main looper.
package Beatmup.Visual;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed tasks on the main thread.
 */
public class Animator {
    private static Animator instance;
    private Handler handler;

    private Animator() {
    }

    public static synchronized Animator getInstance() {
        if (instance == null)
            instance = new Animator();
        return instance;
    }

    public void schedule(Runnable task, long delayMs) {
        getHandler().postDelayed(task, delayMs);
    }

    public void cancel(Runnable task) {
        getHandler().removeCallbacks(task);
    }

    private Handler getHandler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
