// Stand-in for the Beatmup library (not served by any registry): an integer point.
package Beatmup.Geometry;

/**
 * A point with integer coordinates, e.g. a pixel position.
 */
public class IntPoint {
    public int x, y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public IntPoint(IntPoint point) {
        this(point.x, point.y);
    }

    public void assign(IntPoint point) {
        x = point.x;
        y = point.y;
    }
}
