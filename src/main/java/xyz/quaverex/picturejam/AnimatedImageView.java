package xyz.quaverex.picturejam;

import Beatmup.Geometry.AffineMapping;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap under a frame and lets the user move, zoom and (when enabled) rotate it with the
 * fingers. The frame has a given aspect ratio and is centred in the view, inset by the padding
 * fraction; the image outside the frame is dimmed.
 * The viewport is the mapping of the frame into the image: the frame's unit square (0,0)-(1,1)
 * goes to image pixel coordinates.
 */
public class AnimatedImageView extends View {

    /**
     * Receives the view's actions.
     */
    public interface ActionListener {
        /**
         * The user has let the image go.
         */
        void onImageReleased(AnimatedImageView view);
    }

    private static final long ANIMATION_DURATION_MS = 300;
    private static final int SHADE_COLOR = 0xA0000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;

    ActionListener actionListener;

    private Bitmap bitmap;
    private boolean rotationEnabled;
    private float padding;
    private float frameAspectRatio = 1f;
    private final AffineMapping viewport = new AffineMapping();
    private ValueAnimator viewportAnimator;
    private ValueAnimator fadeAnimator;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final Matrix imageMatrix = new Matrix();

    // first two pointer positions at the previous touch event, in pixels
    private float lastX1, lastY1, lastX2, lastY2;
    private int lastPointerCount;

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(SHADE_COLOR);
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /**
     * Sets the fraction of the view size left free around the frame.
     */
    public void setPadding(float fraction) {
        padding = fraction;
        invalidate();
    }

    /**
     * Sets the frame height to width ratio.
     */
    public void setFrameAspectRatio(float aspectRatio) {
        frameAspectRatio = aspectRatio;
        invalidate();
    }

    /**
     * Sets the image to show (null for none). With animate the image fades in.
     * A running viewport animation ends at its target.
     */
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        if (viewportAnimator != null && viewportAnimator.isStarted()) viewportAnimator.end();
        if (fadeAnimator != null) fadeAnimator.cancel();
        this.bitmap = bitmap;
        imagePaint.setAlpha(255);
        if (animate && bitmap != null) {
            fadeAnimator = ValueAnimator.ofInt(0, 255);
            fadeAnimator.setDuration(ANIMATION_DURATION_MS);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    imagePaint.setAlpha((Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
            fadeAnimator.start();
        }
        invalidate();
    }

    Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * Returns the mapping of the frame unit square into image pixel coordinates (a copy).
     */
    public AffineMapping getViewportMapping() {
        return new AffineMapping(viewport);
    }

    /**
     * Sets the viewport at once.
     */
    public void setViewportMapping(AffineMapping mapping) {
        if (viewportAnimator != null) viewportAnimator.cancel();
        viewport.assign(mapping);
        invalidate();
    }

    /**
     * Moves the viewport smoothly to the target.
     */
    public void animateViewport(AffineMapping target) {
        if (viewportAnimator != null) viewportAnimator.cancel();
        final AffineMapping from = new AffineMapping(viewport);
        final AffineMapping to = new AffineMapping(target);
        viewportAnimator = ValueAnimator.ofFloat(0f, 1f);
        viewportAnimator.setDuration(ANIMATION_DURATION_MS);
        viewportAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                viewport.a11 = from.a11 + t * (to.a11 - from.a11);
                viewport.a12 = from.a12 + t * (to.a12 - from.a12);
                viewport.a21 = from.a21 + t * (to.a21 - from.a21);
                viewport.a22 = from.a22 + t * (to.a22 - from.a22);
                viewport.x = from.x + t * (to.x - from.x);
                viewport.y = from.y + t * (to.y - from.y);
                invalidate();
            }
        });
        viewportAnimator.start();
    }

    /**
     * Computes the frame rectangle in view pixels.
     */
    private void updateFrame() {
        float w = getWidth() * (1 - padding), h = getHeight() * (1 - padding);
        if (h > w * frameAspectRatio)
            h = w * frameAspectRatio;
        else
            w = h / frameAspectRatio;
        frame.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    /**
     * Mapping of the frame unit square into view pixels.
     */
    private AffineMapping frameToView() {
        updateFrame();
        AffineMapping m = new AffineMapping();
        m.a11 = frame.width();
        m.a22 = frame.height();
        m.setTranslation(frame.left, frame.top);
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // image pixels -> frame unit square -> view pixels
        AffineMapping imageToView = new AffineMapping();
        viewport.getInverse(imageToView);
        AffineMapping.compose(imageToView, frameToView(), imageToView);
        imageMatrix.setValues(new float[] {
                imageToView.a11, imageToView.a12, imageToView.x,
                imageToView.a21, imageToView.a22, imageToView.y,
                0, 0, 1 });
        canvas.drawBitmap(bitmap, imageMatrix, imagePaint);

        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * Keeps the first two pointer positions, leaving out the pointer that goes up.
     */
    private void storePointers(MotionEvent event, int skippedIndex) {
        lastPointerCount = 0;
        for (int i = 0; i < event.getPointerCount() && lastPointerCount < 2; i++)
            if (i != skippedIndex) {
                if (lastPointerCount == 0) {
                    lastX1 = event.getX(i);
                    lastY1 = event.getY(i);
                }
                else {
                    lastX2 = event.getX(i);
                    lastY2 = event.getY(i);
                }
                lastPointerCount++;
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (viewportAnimator != null) viewportAnimator.cancel();
                storePointers(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                storePointers(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                storePointers(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE: {
                float x1 = event.getX(0), y1 = event.getY(0);
                // the gesture in view pixels: old pointer positions to new ones
                AffineMapping gesture = new AffineMapping();
                if (lastPointerCount >= 2 && event.getPointerCount() >= 2) {
                    float x2 = event.getX(1), y2 = event.getY(1);
                    float scale = (float) (Math.hypot(x2 - x1, y2 - y1) / Math.hypot(lastX2 - lastX1, lastY2 - lastY1));
                    double angle = rotationEnabled ?
                            Math.atan2(y2 - y1, x2 - x1) - Math.atan2(lastY2 - lastY1, lastX2 - lastX1) : 0;
                    gesture.a11 = gesture.a22 = scale * (float) Math.cos(angle);
                    gesture.a21 = scale * (float) Math.sin(angle);
                    gesture.a12 = -gesture.a21;
                    // the midpoint of the old pointers goes to the midpoint of the new ones
                    float mx = (lastX1 + lastX2) / 2, my = (lastY1 + lastY2) / 2;
                    gesture.setTranslation((x1 + x2) / 2 - gesture.mapX(mx, my), (y1 + y2) / 2 - gesture.mapY(mx, my));
                }
                else
                    gesture.setTranslation(x1 - lastX1, y1 - lastY1);
                storePointers(event, -1);

                // viewport = viewport * frameToView^-1 * gesture^-1 * frameToView
                AffineMapping frameToView = frameToView();
                AffineMapping m = new AffineMapping(frameToView);
                gesture.getInverse(gesture);
                AffineMapping.compose(m, gesture, m);
                frameToView.getInverse(frameToView);
                AffineMapping.compose(m, frameToView, m);
                AffineMapping.compose(m, viewport, viewport);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                if (actionListener != null) actionListener.onImageReleased(this);
                break;
        }
        return true;
    }
}
