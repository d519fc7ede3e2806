// Stand-in for the Beatmup library (not served by any registry): a QuadByte engine bitmap made
// from or shared with an android.graphics.Bitmap.
package Beatmup;

import android.graphics.BitmapFactory;

import java.io.InputStream;

import Beatmup.Imaging.PixelFormat;

/**
 * A QuadByte bitmap wrapping an android.graphics.Bitmap.
 */
public class AndroidBitmap extends Bitmap {

    /**
     * Wraps bitmap; a bitmap that is immutable or not ARGB_8888 is copied first.
     */
    public AndroidBitmap(Context context, android.graphics.Bitmap bitmap) {
        super(context, bitmap.isMutable() && bitmap.getConfig() == android.graphics.Bitmap.Config.ARGB_8888 ?
                bitmap : bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true), PixelFormat.QuadByte);
    }

    /**
     * Creates a transparent QuadByte bitmap.
     */
    public static AndroidBitmap createColorBitmap(Context context, int width, int height) {
        return new AndroidBitmap(context, android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888));
    }

    /**
     * Decodes an image; returns null when the stream holds no decodable image.
     */
    public static AndroidBitmap decodeStream(Context context, InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        return bitmap == null ? null : new AndroidBitmap(context, bitmap);
    }
}
