// Stand-in for the Beatmup library (not served by any registry): the GL display is not rebuilt.
// This plain View shows the last frame drawn for it and passes its touches on.
package Beatmup.Visual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the last frame, scaled to the view's width, and hands touch events to its gesture
 * listener in screen units (pixels divided by the view's width).
 */
public class AndroidGLDisplay extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private GestureListener gestureListener;
    private boolean uiActionsEnabled = true;
    private Bitmap frame;

    public AndroidGLDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    /**
     * With false, touches are no longer passed to the gesture listener.
     */
    public void setUIActionsEnabled(boolean enabled) {
        uiActionsEnabled = enabled;
    }

    /**
     * Shows a new frame; may be called from any thread.
     */
    public void setFrame(Bitmap frame) {
        synchronized (this) {
            this.frame = frame;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame;
        synchronized (this) {
            frame = this.frame;
        }
        if (frame != null && !frame.isRecycled()) {
            final float scale = (float) getWidth() / frame.getWidth();
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(frame, 0, 0, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!uiActionsEnabled || gestureListener == null)
            return super.onTouchEvent(event);
        return gestureListener.processTouchEvent(event, getWidth());
    }
}
