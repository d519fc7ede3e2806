// Stand-in for the Beatmup library (not served by any registry): bitmap pixel formats. Every
// format is kept in an ARGB_8888 android.graphics.Bitmap; masks hold their level as opaque grey.
package Beatmup.Imaging;

/**
 * Pixel formats. The mask formats hold one level per pixel (1 bit, 4 bits), stored as
 * opaque grey where white is 1 and black is 0.
 */
public enum PixelFormat {
    BinaryMask, HexMask, TripleByte, QuadByte;

    /**
     * Returns the stored pixel of a mask level in 0..1, quantised to the format.
     */
    public int encodeLevel(float level) {
        int grey;
        switch (this) {
            case BinaryMask:
                grey = level >= 0.5f ? 255 : 0;
                break;
            default:
                grey = 17 * Math.round(Math.max(0f, Math.min(1f, level)) * 15);
        }
        return 0xFF000000 | (grey << 16) | (grey << 8) | grey;
    }

    /**
     * Returns an ARGB colour as this format stores it: opaque for TripleByte, its grey level
     * (weighted by alpha) for masks.
     */
    public int encode(int argb) {
        switch (this) {
            case QuadByte:
                return argb;
            case TripleByte:
                return argb | 0xFF000000;
            default:
                int grey = ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) / 3;
                return encodeLevel(grey * (argb >>> 24) / (255f * 255f));
        }
    }
}
