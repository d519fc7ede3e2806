// Stand-in for the Beatmup library (not served by any registry): turns touch events into taps,
// holds and affine mappings moved by one-finger drags and two-finger pinches.
package Beatmup.Visual;

import android.view.MotionEvent;

import Beatmup.Geometry.AffineMapping;

/**
 * Follows up to two pointers, in screen units. A pointer that goes down is reported by
 * onPointerDown; once a pointer moves farther than the tolerance, each move computes a mapping from
 * the one given to setGesture (resolveGesture) and reports it by onGesture. Lifting the last
 * pointer reports onRelease after a gesture or a hold, onTap otherwise. A press held still for
 * HOLD_DELAY_MS reports onHold when enableHoldEvent was called.
 */
public abstract class GestureListener {
    private static final long HOLD_DELAY_MS = 500;

    private final float pointerTolerance;
    private Animator animator;
    private final AffineMapping initial = new AffineMapping(), current = new AffineMapping();
    private float minScale = 0, maxScale = Float.POSITIVE_INFINITY;

    // ids of the followed pointers (-1 when none), their positions and those at the gesture start
    private int id1 = -1, id2 = -1;
    private float x1, y1, x2 = Float.NaN, y2 = Float.NaN;
    private float startX1, startY1, startX2 = Float.NaN, startY2 = Float.NaN;
    private boolean moved, held;

    private final Runnable holdTask = new Runnable() {
        @Override
        public void run() {
            if (id1 >= 0 && id2 < 0 && !moved) {
                held = true;
                onHold(x1, y1);
            }
        }
    };

    public GestureListener(float pointerTolerance) {
        this.pointerTolerance = pointerTolerance;
    }

    protected void enableHoldEvent(Animator animator) {
        this.animator = animator;
    }

    /**
     * Starts the gesture from a mapping, whose scale the gesture keeps within [minScale, maxScale].
     * The pointers' current positions become the gesture's start.
     */
    protected void setGesture(AffineMapping initial, float minScale, float maxScale) {
        this.initial.assign(initial);
        current.assign(initial);
        this.minScale = minScale;
        this.maxScale = maxScale;
        restart();
    }

    /**
     * Drops the pointers being followed; their further events are ignored until a new press.
     */
    protected void reset() {
        id1 = id2 = -1;
        moved = held = false;
        cancelHold();
    }

    /**
     * Moves target by the similarity that takes the start pointers onto the new ones (a translation
     * for one pointer, given by a NaN X2 or Y2), then scales it about the pointers' centre into the
     * scale range.
     */
    protected void resolveGesture(AffineMapping target, float X1, float Y1, float X2, float Y2,
                                  float newX1, float newY1, float newX2, float newY2) {
        AffineMapping motion = new AffineMapping();
        float centerX = newX1, centerY = newY1;
        if (Float.isNaN(X2) || Float.isNaN(Y2))
            motion.setTranslation(newX1 - X1, newY1 - Y1);
        else {
            // the complex ratio of the new pointer vector over the start one
            final float vx = X2 - X1, vy = Y2 - Y1, ux = newX2 - newX1, uy = newY2 - newY1;
            final float norm = vx * vx + vy * vy;
            final float re = (ux * vx + uy * vy) / norm, im = (uy * vx - ux * vy) / norm;
            motion.a11 = motion.a22 = re;
            motion.a12 = -im;
            motion.a21 = im;
            motion.setTranslation(newX1 - (re * X1 - im * Y1), newY1 - (im * X1 + re * Y1));
            centerX = (newX1 + newX2) / 2;
            centerY = (newY1 + newY2) / 2;
        }
        AffineMapping.compose(target, motion, target);

        final float scale = (float) Math.sqrt(Math.abs(target.det()));
        final float clamped = Math.max(minScale, Math.min(maxScale, scale));
        if (clamped != scale) {
            final float factor = clamped / scale;
            target.scale(factor);
            target.setTranslation(centerX + factor * (target.x - centerX), centerY + factor * (target.y - centerY));
        }
    }

    public abstract void onTap(float x, float y);

    public abstract void onHold(float x, float y);

    public abstract void onPointerDown(int pointerNumber, float x, float y);

    public abstract boolean onGesture(AffineMapping gesture);

    public abstract void onRelease(AffineMapping gesture);

    public abstract void onCancel();

    /**
     * Handles a touch event of a view whose width is viewWidthPx pixels.
     */
    public boolean processTouchEvent(MotionEvent event, float viewWidthPx) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                id1 = event.getPointerId(0);
                x2 = y2 = Float.NaN;
                readPositions(event, viewWidthPx);
                restart();
                onPointerDown(0, x1, y1);
                if (animator != null)
                    animator.schedule(holdTask, HOLD_DELAY_MS);
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (id1 < 0)
                    break;
                final int index = event.getActionIndex();
                if (id2 < 0) {
                    cancelHold();
                    id2 = event.getPointerId(index);
                    readPositions(event, viewWidthPx);
                    initial.assign(current);
                    restart();
                    onPointerDown(1, x2, y2);
                }
                else
                    onPointerDown(event.getPointerCount() - 1, event.getX(index) / viewWidthPx, event.getY(index) / viewWidthPx);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (id1 < 0)
                    break;
                readPositions(event, viewWidthPx);
                if (!moved && (Math.hypot(x1 - startX1, y1 - startY1) > pointerTolerance
                        || (id2 >= 0 && Math.hypot(x2 - startX2, y2 - startY2) > pointerTolerance))) {
                    moved = true;
                    cancelHold();
                }
                if (moved) {
                    AffineMapping target = new AffineMapping(initial);
                    resolveGesture(target, startX1, startY1, startX2, startY2, x1, y1, x2, y2);
                    onGesture(target);
                    current.assign(target);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                final int id = event.getPointerId(event.getActionIndex());
                if (id1 < 0 || id2 < 0 || (id != id1 && id != id2))
                    break;
                // the remaining pointer goes on alone from the mapping reached so far
                if (id == id1) {
                    id1 = id2;
                    x1 = x2;
                    y1 = y2;
                }
                id2 = -1;
                x2 = y2 = Float.NaN;
                initial.assign(current);
                restart();
                break;
            }

            case MotionEvent.ACTION_UP:
                if (id1 < 0)
                    break;
                final boolean started = moved || held;
                reset();
                if (started)
                    onRelease(current);
                else
                    onTap(x1, y1);
                break;

            case MotionEvent.ACTION_CANCEL:
                reset();
                onCancel();
                break;
        }
        return true;
    }

    private void readPositions(MotionEvent event, float viewWidthPx) {
        for (int i = 0; i < event.getPointerCount(); ++i) {
            final int id = event.getPointerId(i);
            if (id == id1) {
                x1 = event.getX(i) / viewWidthPx;
                y1 = event.getY(i) / viewWidthPx;
            }
            else if (id == id2) {
                x2 = event.getX(i) / viewWidthPx;
                y2 = event.getY(i) / viewWidthPx;
            }
        }
    }

    private void restart() {
        startX1 = x1;
        startY1 = y1;
        startX2 = x2;
        startY2 = y2;
    }

    private void cancelHold() {
        if (animator != null)
            animator.cancel(holdTask);
    }
}
