// Stand-in for the Beatmup library (not served by any registry): a point with float coordinates.
package Beatmup.Geometry;

/**
 * A point with float coordinates.
 */
public class Point {
    public float x, y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
