// Stand-in for the Beatmup library (not served by any registry): a 2D affine mapping.
package Beatmup.Geometry;

/**
 * An affine mapping x' = a11 * x + a12 * y + x0, y' = a21 * x + a22 * y + y0, where (x0, y0) is
 * kept in the fields x and y.
 */
public class AffineMapping {
    public float a11, a12, a21, a22, x, y;

    public AffineMapping() {
        setIdentity();
    }

    public AffineMapping(AffineMapping mapping) {
        assign(mapping);
    }

    public void assign(AffineMapping mapping) {
        a11 = mapping.a11;
        a12 = mapping.a12;
        a21 = mapping.a21;
        a22 = mapping.a22;
        x = mapping.x;
        y = mapping.y;
    }

    public void setIdentity() {
        a11 = a22 = 1f;
        a12 = a21 = 0f;
        x = y = 0f;
    }

    public void setTranslation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float det() {
        return a11 * a22 - a12 * a21;
    }

    public float mapX(float px, float py) {
        return a11 * px + a12 * py + x;
    }

    public float mapY(float px, float py) {
        return a21 * px + a22 * py + y;
    }

    /**
     * Writes the inverse mapping into out, which may be this mapping itself.
     */
    public void getInverse(AffineMapping out) {
        final float d = det();
        final float i11 = a22 / d, i12 = -a12 / d, i21 = -a21 / d, i22 = a11 / d;
        final float ix = -(i11 * x + i12 * y), iy = -(i21 * x + i22 * y);
        out.a11 = i11;
        out.a12 = i12;
        out.a21 = i21;
        out.a22 = i22;
        out.x = ix;
        out.y = iy;
    }

    /**
     * Writes into out the mapping that applies a first, then b. out may be a or b.
     */
    public static void compose(AffineMapping a, AffineMapping b, AffineMapping out) {
        final float c11 = b.a11 * a.a11 + b.a12 * a.a21, c12 = b.a11 * a.a12 + b.a12 * a.a22;
        final float c21 = b.a21 * a.a11 + b.a22 * a.a21, c22 = b.a21 * a.a12 + b.a22 * a.a22;
        final float cx = b.a11 * a.x + b.a12 * a.y + b.x, cy = b.a21 * a.x + b.a22 * a.y + b.y;
        out.a11 = c11;
        out.a12 = c12;
        out.a21 = c21;
        out.a22 = c22;
        out.x = cx;
        out.y = cy;
    }

    public float getOrientationDegrees() {
        return (float) Math.toDegrees(Math.atan2(a21, a11));
    }

    /**
     * Rotates about the origin, after this mapping.
     */
    public void rotateDegrees(float degrees) {
        AffineMapping rotation = new AffineMapping();
        final float c = (float) Math.cos(Math.toRadians(degrees)), s = (float) Math.sin(Math.toRadians(degrees));
        rotation.a11 = c;
        rotation.a12 = -s;
        rotation.a21 = s;
        rotation.a22 = c;
        compose(this, rotation, this);
    }

    /**
     * Scales the linear part; the translation is kept.
     */
    public void scale(float factor) {
        a11 *= factor;
        a12 *= factor;
        a21 *= factor;
        a22 *= factor;
    }
}
