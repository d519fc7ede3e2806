// Stand-in for the Beatmup library (not served by any registry): pixel-wise operations on two
// bitmaps.
package Beatmup.Imaging;

import Beatmup.Bitmap;
import Beatmup.Context;

/**
 * Combines two masks pixel by pixel into an output mask: ADD is the saturated sum (the union of
 * two masks).
 */
public class BinaryOperation {

    public enum Operation { ADD }

    private Bitmap left, right, output;

    public BinaryOperation(Context context) {
    }

    public void setLeftOperand(Bitmap bitmap) {
        left = bitmap;
    }

    public void setRightOperand(Bitmap bitmap) {
        right = bitmap;
    }

    public void setOutput(Bitmap bitmap) {
        output = bitmap;
    }

    /**
     * ADD is the only operation.
     */
    public void setOperation(Operation operation) {
    }

    /**
     * Works on the whole area the three bitmaps share.
     */
    public void resetCrop() {
    }

    public void execute() {
        final int w = Math.min(output.getWidth(), Math.min(left.getWidth(), right.getWidth()));
        final int h = Math.min(output.getHeight(), Math.min(left.getHeight(), right.getHeight()));
        final int[] a = new int[w * h], b = new int[w * h];
        left.getBitmap().getPixels(a, 0, w, 0, 0, w, h);
        right.getBitmap().getPixels(b, 0, w, 0, 0, w, h);
        final PixelFormat format = output.getPixelFormat();
        // masks are grey: one channel is combined, then quantised through a table
        final int[] levels = new int[256];
        for (int g = 0; g < 256; ++g)
            levels[g] = format.encodeLevel(g / 255f);
        for (int i = 0; i < a.length; ++i) {
            final int x = a[i] >> 16 & 0xFF, y = b[i] >> 16 & 0xFF;
            a[i] = levels[Math.min(255, x + y)];
        }
        output.getBitmap().setPixels(a, 0, w, 0, 0, w, h);
    }
}
