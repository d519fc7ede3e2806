// Stand-in for the Beatmup library (not served by any registry): the distance map used by the
// mask morphology of FloodFill and the masked layers of Scene.
package Beatmup.Imaging;

/**
 * Chamfer distance map (steps 1 and sqrt 2) of a pixel grid to a set of feature pixels.
 */
public class DistanceTransform {
    private static final float DIAGONAL = 1.4142135f;

    /**
     * Returns, for each of the w by h pixels, its distance to the nearest pixel where feature is
     * true (0 on the features, infinity when there is none).
     */
    public static float[] compute(boolean[] feature, int w, int h) {
        final float[] d = new float[w * h];
        for (int i = 0; i < d.length; ++i)
            d[i] = feature[i] ? 0f : Float.POSITIVE_INFINITY;
        for (int y = 0; y < h; ++y)
            for (int x = 0, i = y * w; x < w; ++x, ++i) {
                float v = d[i];
                if (x > 0) v = Math.min(v, d[i - 1] + 1);
                if (y > 0) {
                    v = Math.min(v, d[i - w] + 1);
                    if (x > 0) v = Math.min(v, d[i - w - 1] + DIAGONAL);
                    if (x < w - 1) v = Math.min(v, d[i - w + 1] + DIAGONAL);
                }
                d[i] = v;
            }
        for (int y = h - 1; y >= 0; --y)
            for (int x = w - 1, i = y * w + x; x >= 0; --x, --i) {
                float v = d[i];
                if (x < w - 1) v = Math.min(v, d[i + 1] + 1);
                if (y < h - 1) {
                    v = Math.min(v, d[i + w] + 1);
                    if (x < w - 1) v = Math.min(v, d[i + w + 1] + DIAGONAL);
                    if (x > 0) v = Math.min(v, d[i + w - 1] + DIAGONAL);
                }
                d[i] = v;
            }
        return d;
    }
}
