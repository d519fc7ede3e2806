// Stand-in for the Beatmup library (not served by any registry): a bitmap of the engine. Its
// pixels live in an ARGB_8888 android.graphics.Bitmap, whatever its pixel format.
package Beatmup;

import Beatmup.Imaging.PixelFormat;

/**
 * A bitmap in a pixel format. getBitmap() is the live pixel store: drawing on it with a Canvas
 * changes the pixels the engine works on.
 */
public class Bitmap {
    private final Context context;
    private final PixelFormat format;
    private final android.graphics.Bitmap bitmap;

    public Bitmap(Context context, int width, int height, PixelFormat format) {
        this(context, android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888), format);
        zero();
    }

    /**
     * Wraps a mutable ARGB_8888 bitmap.
     */
    protected Bitmap(Context context, android.graphics.Bitmap bitmap, PixelFormat format) {
        this.context = context;
        this.bitmap = bitmap;
        this.format = format;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public PixelFormat getPixelFormat() {
        return format;
    }

    public android.graphics.Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the mask level at a pixel, in 0..1.
     */
    public float getMaskValue(int x, int y) {
        return (bitmap.getPixel(x, y) >> 16 & 0xFF) / 255f;
    }

    /**
     * Copies this bitmap into target with its top left corner at (x, y), converting the pixels to
     * the target's format. Parts falling outside the target are dropped.
     */
    public void projectOn(Bitmap target, int x, int y) {
        final int x0 = Math.max(0, x), y0 = Math.max(0, y);
        final int x1 = Math.min(target.getWidth(), x + getWidth()), y1 = Math.min(target.getHeight(), y + getHeight());
        if (x1 <= x0 || y1 <= y0)
            return;
        final int w = x1 - x0, h = y1 - y0;
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, x0 - x, y0 - y, w, h);
        if (target.format != format)
            for (int i = 0; i < pixels.length; ++i)
                pixels[i] = target.format.encode(pixels[i]);
        target.bitmap.setPixels(pixels, 0, w, x0, y0, w, h);
    }

    /**
     * Clears the bitmap: transparent for QuadByte, black (level 0) for the other formats.
     */
    public void zero() {
        bitmap.eraseColor(format == PixelFormat.QuadByte ? 0 : 0xFF000000);
    }

    /**
     * Returns a copy of this bitmap in another pixel format.
     */
    public Bitmap clone(PixelFormat format) {
        Bitmap copy = new Bitmap(context, getWidth(), getHeight(), format);
        projectOn(copy, 0, 0);
        return copy;
    }

    /**
     * Frees the pixels of a bitmap; null is allowed.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.bitmap.recycle();
    }
}
