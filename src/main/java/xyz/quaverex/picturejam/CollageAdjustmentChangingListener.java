/*
 * Each instance serves one slider and one AdjustmentParameter; every progress change, including
 * ones not from the user, becomes a fraction sent to the RenderingManager before it is saved in
 * the collage state.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

/**
 * Applies a colour adjustment slider's fraction to the rendered collage and saves it in the
 * collage state under the key that MainWorkActivity reads back.
 */
class CollageAdjustmentChangingListener implements SeekBar.OnSeekBarChangeListener {

    public enum AdjustmentParameter {
        BRIGHTNESS, SATURATION, HUE
    }

    private final RenderingManager renderingManager;
    private final AdjustmentParameter parameter;

    CollageAdjustmentChangingListener(RenderingManager renderingManager, AdjustmentParameter parameter) {
        this.renderingManager = renderingManager;
        this.parameter = parameter;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The float cast avoids truncation: progress 25 with maximum 100 gives 0.25, where integer
        // division would give 0 below the maximum.
        float value = (float) progress / seekBar.getMax();
        switch (parameter) {
            case BRIGHTNESS:
                renderingManager.setLuminosity(value);
                renderingManager.draw(false);
                Static.getCollage().stateSaveCollageAdjustment("brightness", value);
                break;
            case SATURATION:
                renderingManager.setSaturation(value);
                renderingManager.draw(false);
                Static.getCollage().stateSaveCollageAdjustment("saturation", value);
                break;
            case HUE:
                // Unlike the other cases, hue passes true to setHue with no draw(false) call, and
                // is saved under hue_offset rather than the parameter's name.
                renderingManager.setHue(value, true);
                Static.getCollage().stateSaveCollageAdjustment("hue_offset", value);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
