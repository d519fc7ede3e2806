package xyz.quaverex.picturejam;

/**
 * A job of the main screen that runs off the UI thread while the main view's UI is off. start()
 * may be called again on the same instance; each call runs process() on a new thread and turns the
 * UI back on when it ends, whether it succeeded or not.
 */
abstract class MainLayoutUITask {

    private final MainWorkActivity activity;

    MainLayoutUITask(MainWorkActivity activity) {
        this.activity = activity;
    }

    /**
     * The work itself; runs on a worker thread.
     */
    public abstract void process();

    public void start() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setUIActionsEnabledInMainView(false);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process();
                }
                finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setUIActionsEnabledInMainView(true);
                        }
                    });
                }
            }
        }).start();
    }
}
