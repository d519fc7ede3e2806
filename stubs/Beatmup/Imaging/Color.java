// Stand-in for the Beatmup library (not served by any registry): an RGBA colour.
package Beatmup.Imaging;

/**
 * A colour with 8-bit channels.
 */
public class Color {
    public int r, g, b, a;

    public static final Color
            RED = new Color(255, 0, 0, 255),
            ORANGE = new Color(255, 128, 0, 255),
            YELLOW = new Color(255, 255, 0, 255),
            GRAY = new Color(128, 128, 128, 255),
            WHITE = new Color(255, 255, 255, 255),
            BLACK = new Color(0, 0, 0, 255);

    public Color(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Returns the fully saturated, full brightness colour of a hue in degrees (0 is red, 120 green,
     * 240 blue).
     */
    public static Color byHue(float degrees) {
        float h = degrees / 60f;
        h -= 6 * (float) Math.floor(h / 6);
        final int sector = Math.min(5, (int) h);
        final float f = h - sector;
        float r, g, b;
        switch (sector) {
            case 0: r = 1; g = f; b = 0; break;
            case 1: r = 1 - f; g = 1; b = 0; break;
            case 2: r = 0; g = 1; b = f; break;
            case 3: r = 0; g = 1 - f; b = 1; break;
            case 4: r = f; g = 0; b = 1; break;
            default: r = 1; g = 0; b = 1 - f;
        }
        return new Color(Math.round(255 * r), Math.round(255 * g), Math.round(255 * b), 255);
    }

    /**
     * Returns this colour with its colour channels multiplied by factor and its alpha by
     * alphaFactor, saturated to 0..255.
     */
    public Color scale(float factor, float alphaFactor) {
        return new Color(clamp(r * factor), clamp(g * factor), clamp(b * factor), clamp(a * alphaFactor));
    }

    /**
     * Returns the ARGB code, as android.graphics uses it.
     */
    public int getCode() {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
