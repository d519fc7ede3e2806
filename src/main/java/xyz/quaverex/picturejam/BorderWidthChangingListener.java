/*
 * Turns the thickness slider's position into a fraction of its maximum, passes it to the rendering
 * manager and redraws at once. It does this for user drags and for programmatic changes alike.
 */
package xyz.quaverex.picturejam;

import android.widget.SeekBar;

/**
 * Applies the frame thickness slider's fraction to the rendered collage.
 */
class BorderWidthChangingListener implements SeekBar.OnSeekBarChangeListener {

    private final RenderingManager renderingManager;

    BorderWidthChangingListener(RenderingManager renderingManager) {
        this.renderingManager = renderingManager;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 40 of a maximum of 200 gives a width of 0.2.
        renderingManager.setBorderWidth((float) progress / seekBar.getMax());
        renderingManager.draw(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
