/*
 * Each progress change, including ones not from the user, sets the radius and redraws at once; the
 * fromUser flag and touch tracking are ignored.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

/**
 * Applies the corner rounding slider's fraction to the rendered collage.
 */
class CornerRadiusChangingListener implements SeekBar.OnSeekBarChangeListener {

    private final RenderingManager renderingManager;

    CornerRadiusChangingListener(RenderingManager renderingManager) {
        this.renderingManager = renderingManager;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 30 on maximum 60 gives radius 0.5; the cast avoids integer division.
        renderingManager.setCornerRadius((float) progress / seekBar.getMax());
        renderingManager.draw(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
