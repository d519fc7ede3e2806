package xyz.quaverex.picturejam;

import Beatmup.Imaging.Color;

import xyz.quaverex.picturejam.Collage.Colorizer;

/**
 * Paints the colorizable background and slots of the current collage with the chosen colour or
 * mode, then redraws it.
 */
class FramesColorizationTask extends MainLayoutUITask {

    private final Colorizer colorizer;
    private final RenderingManager renderingManager;
    private Colorizer.Mode mode;
    private Color color;

    FramesColorizationTask(MainWorkActivity activity) {
        super(activity);
        colorizer = new Colorizer(Static.getContext(), activity.getAssets(), activity.getFilesDir());
        renderingManager = activity.getRenderingManager();
    }

    public void switchMode(Colorizer.Mode mode) {
        this.mode = mode;
        color = null;
    }

    public void switchColor(Color color) {
        this.color = color;
        mode = null;
    }

    @Override
    public void process() {
        // the renderer does not draw while the collage is being painted
        renderingManager.lock();
        try {
            if (color != null) {
                colorizer.apply(Static.getCollage(), color);
            }
            else {
                colorizer.apply(Static.getCollage(), mode);
            }
        }
        finally {
            renderingManager.unlock();
        }
        renderingManager.completeRedraw();
    }
}
