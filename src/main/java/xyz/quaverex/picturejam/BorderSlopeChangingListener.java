/*
 * Turns the slope slider's position into a fraction of its maximum, passes it to the rendering
 * manager and redraws at once. It does this for user drags and for programmatic changes alike.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

/**
 * Applies the frame slope slider's fraction to the rendered collage.
 */
class BorderSlopeChangingListener implements SeekBar.OnSeekBarChangeListener {

    private final RenderingManager renderingManager;

    BorderSlopeChangingListener(RenderingManager renderingManager) {
        this.renderingManager = renderingManager;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 25 of a maximum of 100 gives a slope of 0.25.
        renderingManager.setBorderSlope((float) progress / seekBar.getMax());
        renderingManager.draw(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
