// Stand-in for the Beatmup library (not served by any registry): rectangle arithmetic.
package Beatmup.Geometry;

/**
 * Rectangle helpers.
 */
public class Rectangle {

    /**
     * Returns the largest scale at which a w by h rectangle fits into a W by H one.
     */
    public static float fit(float w, float h, float W, float H) {
        return Math.min(W / w, H / h);
    }
}
