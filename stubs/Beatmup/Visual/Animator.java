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
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Animator() {
    }

    public static synchronized Animator getInstance() {
        if (instance == null)
            instance = new Animator();
        return instance;
    }

    public void schedule(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
