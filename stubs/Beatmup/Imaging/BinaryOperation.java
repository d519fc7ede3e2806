// Stand-in for the Beatmup library (not served by any registry): pixel-wise operations on two
// bitmaps.
package Beatmup.Imaging;

import Beatmup.Bitmap;
import Beatmup.Context;

/**
 * Combines two bitmaps pixel by pixel into an output bitmap, channel by channel: ADD is the
 * saturated sum (the union of two masks), MULTIPLY the product (their intersection).
 */
public class BinaryOperation {

    public enum Operation { ADD, MULTIPLY }

    private Bitmap left, right, output;
    private Operation operation = Operation.ADD;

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

    public void setOperation(Operation operation) {
        this.operation = operation;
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
        if (format.isMask()) {
            // masks are grey: one channel is combined, then quantised through a table
            final int[] levels = new int[256];
            for (int g = 0; g < 256; ++g)
                levels[g] = format.encodeLevel(g / 255f);
            for (int i = 0; i < a.length; ++i) {
                final int x = a[i] >> 16 & 0xFF, y = b[i] >> 16 & 0xFF;
                a[i] = levels[operation == Operation.ADD ? Math.min(255, x + y) : x * y / 255];
            }
        }
        else
            for (int i = 0; i < a.length; ++i) {
                int result = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    final int x = a[i] >>> shift & 0xFF, y = b[i] >>> shift & 0xFF;
                    result |= (operation == Operation.ADD ? Math.min(255, x + y) : x * y / 255) << shift;
                }
                a[i] = format.encode(result);
            }
        output.getBitmap().setPixels(a, 0, w, 0, 0, w, h);
    }
}
