// Stand-in for the Beatmup library (not served by any registry): the engine context. All work
// of this stand-in runs synchronously on the calling thread, so there is no task to wait for and
// no GPU memory to free.
package Beatmup;

import Beatmup.Geometry.IntPoint;
import Beatmup.Imaging.Color;

/**
 * The engine context every bitmap and operation belongs to.
 */
public class Context {

    public Context() {
    }

    /**
     * Returns at once: every task has finished when its call returns.
     */
    public void waitForTask(boolean abort) {
    }

    /**
     * Does nothing: no GPU resources are held.
     */
    public void recycleGPUGarbage() {
    }

    /**
     * Returns the first pixel at or after from, scanning row by row, whose stored value equals
     * value (converted to the bitmap's format), or a point with negative x when there is none.
     */
    public IntPoint scanlineSearch(Bitmap bitmap, IntPoint from, Color value) {
        final int target = bitmap.getPixelFormat().encode(value.getCode());
        final int w = bitmap.getWidth();
        final int[] row = new int[w];
        for (int y = Math.max(0, from.y); y < bitmap.getHeight(); ++y) {
            bitmap.getBitmap().getPixels(row, 0, w, 0, y, w, 1);
            for (int x = y == from.y ? Math.max(0, from.x) : 0; x < w; ++x)
                if (row[x] == target)
                    return new IntPoint(x, y);
        }
        return new IntPoint(-1, -1);
    }
}
