/*
 * Paints a collage's colorizable background, or a scratch bitmap when the background is not
 * colorizable, with a custom image, a tiled texture asset, a gradient, diagonal stripes, a random
 * colour or a plain colour. Each apply call gets a target from getTarget, paints it, fills every
 * colorizable slot from it through paintSlots, and saves the choice in the collage state as a mode
 * name or a "#AARRGGBB" string. restore reads that string back and calls the matching apply.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.AndroidBitmap;
import Beatmup.Context;
import Beatmup.Imaging.Color;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Paints the colorizable background and slots of a collage with a colour, a texture, a gradient,
 * stripes, random colours or the user's custom background, and keeps the choice in the collage
 * state.
 */
public class Colorizer {

    /**
     * The five texture modes from GREEN_GRASS to SANDY_SAND each load an asset file named after
     * the lowercased constant.
     */
    public enum Mode {
        CUSTOM_BACKGROUND, GREEN_GRASS, BLUE_WATER, RED_BERRIES, BROWN_COFFEE, SANDY_SAND,
        RAINBOW_GRADIENT, METALLIC_GRADIENT, DANGER_STRIPES, RANDOM_COLORS
    }

    /**
     * Background names a template may give in its background user data.
     */
    public static class Backgrounds {
        public static final String GREEN_GRASS = Mode.GREEN_GRASS.name();
        public static final String SANDY_SAND = Mode.SANDY_SAND.name();
        public static final String METALLIC_GRADIENT = Mode.METALLIC_GRADIENT.name();
        public static final String RAINBOW_GRADIENT = Mode.RAINBOW_GRADIENT.name();
        public static final String DANGER_STRIPES = Mode.DANGER_STRIPES.name();
    }

    /**
     * Read from filesDir; when it is missing or cannot be decoded, CUSTOM_BACKGROUND paints
     * nothing.
     */
    private static final String CUSTOM_BACKGROUND_FILE = "custom-bg.jpg";
    private static final String TEXTURES_FOLDER = "backgrounds";
    /**
     * With a 1000 pixel wide collage one stripe is 40 pixels wide and one yellow and black period
     * is 80.
     */
    private static final float STRIPE_WIDTH = 0.04f;   // of the collage width

    private final Context context;
    private final AssetManager assets;
    private final File filesDir;

    public Colorizer(Context context, AssetManager assets, File filesDir) {
        this.context = context;
        this.assets = assets;
        this.filesDir = filesDir;
    }

    /**
     * Returns the mode of a background name, or null when the name is none.
     */
    static Mode getMode(String name) {
        // A null or unknown name matches no constant and gives null.
        for (Mode mode : Mode.values())
            if (mode.name().equals(name))
                return mode;
        return null;
    }

    public void apply(Collage collage, Mode mode) {
        android.graphics.Bitmap target = getTarget(collage);
        Canvas canvas = new Canvas(target);
        int w = collage.getWidth(), h = collage.getHeight();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        switch (mode) {
            case CUSTOM_BACKGROUND: {
                File file = new File(filesDir, CUSTOM_BACKGROUND_FILE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                // decoded at the smallest power-of-two reduction that still covers the collage
                int sampleSize = 1;
                // Example: a 4000x3000 file for a 900x600 collage passes at 1 and 2 and stops at
                // 4, because 4000/8 is below 900, so it decodes at about 1000x750.
                while (options.outWidth / (2 * sampleSize) >= w && options.outHeight / (2 * sampleSize) >= h)
                    sampleSize *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                android.graphics.Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
                // A failed decode returns before the slots are painted or the state is saved.
                if (image == null)
                    return;
                // The larger ratio makes the image cover the target and crops it evenly; 1000x750
                // into 900x600 scales by 0.9 to 900x675, drawn from y=-37.5 to 637.5.
                float scale = Math.max((float) w / image.getWidth(), (float) h / image.getHeight());
                float iw = scale * image.getWidth(), ih = scale * image.getHeight();
                canvas.drawBitmap(image, null, new RectF((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2), paint);
                image.recycle();
                break;
            }
            case GREEN_GRASS:
            case BLUE_WATER:
            case RED_BERRIES:
            case BROWN_COFFEE:
            case SANDY_SAND: {
                android.graphics.Bitmap texture;
                try {
                    // Example: GREEN_GRASS opens "backgrounds/green_grass.png"; the English locale
                    // keeps the lowercasing the same on every device locale.
                    InputStream stream = assets.open(TEXTURES_FOLDER + "/" + mode.name().toLowerCase(Locale.ENGLISH) + ".png");
                    texture = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawPaint(paint);
                break;
            }
            case RAINBOW_GRADIENT: {
                // Hues 0 to 360 in steps of 60 start and end on the same hue, and null positions
                // spread the seven colours evenly across the width.
                int[] colors = new int[7];
                for (int i = 0; i < colors.length; ++i)
                    colors[i] = Color.byHue(60 * i).getCode();
                paint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
                canvas.drawPaint(paint);
                break;
            }
            case METALLIC_GRADIENT:
                paint.setShader(new LinearGradient(0, 0, w, h,
                        new int[] {0xFF707070, 0xFFE8E8E8, 0xFF8A8A8A, 0xFFD8D8D8, 0xFF606060}, null, Shader.TileMode.CLAMP));
                canvas.drawPaint(paint);
                break;
            case DANGER_STRIPES: {
                final int YELLOW = 0xFFFFCC00, BLACK = 0xFF000000;
                // The gradient runs along the diagonal, and the stops at 0.5 and 0.5 give a hard
                // edge between the two colours. REPEAT then tiles this pattern into diagonal
                // bands.
                float period = 2 * STRIPE_WIDTH * w;
                paint.setShader(new LinearGradient(0, 0, period, period, new int[] {YELLOW, YELLOW, BLACK, BLACK},
                        new float[] {0, 0.5f, 0.5f, 1}, Shader.TileMode.REPEAT));
                canvas.drawPaint(paint);
                break;
            }
            case RANDOM_COLORS:
                canvas.drawColor(randomColor());
                break;
        }
        // In random mode each slot draws its own colour instead of sampling the background.
        paintSlots(collage, target, mode == Mode.RANDOM_COLORS);
        collage.stateSaveColorization(mode.name());
    }

    public void apply(Collage collage, Color color) {
        android.graphics.Bitmap target = getTarget(collage);
        new Canvas(target).drawColor(color.getCode());
        paintSlots(collage, target, false);
        // %08X prints the int as eight unsigned hex digits, so 0xFF336699 becomes "#FF336699" even
        // though the int is negative.
        collage.stateSaveColorization(String.format("#%08X", color.getCode()));
    }

    /**
     * Applies the colorization saved in the collage state again; nothing when there is none.
     */
    public void restore(Collage collage) {
        String colorization = collage.stateGetColorization();
        if (colorization == null)
            return;
        if (colorization.startsWith("#")) {
            // The eight digits can exceed int range, so they are parsed as a long and cast back;
            // "#FF336699" gives 0xFF336699, split into the three low bytes and the top byte.
            int code = (int) Long.parseLong(colorization.substring(1), 16);
            apply(collage, new Color(code >> 16 & 0xFF, code >> 8 & 0xFF, code & 0xFF, code >>> 24));
        }
        else
            apply(collage, Mode.valueOf(colorization));
    }

    /**
     * Returns the pixels to paint: the background's when it is colorizable, else a scratch
     * bitmap the colorizable slots take their colours from.
     */
    private android.graphics.Bitmap getTarget(Collage collage) {
        if (collage.hasColorizableBackground())
            return collage.getBackgroundLayer().getBitmap().getBitmap();
        // The scratch bitmap is only sampled by paintSlots and is never shown.
        return AndroidBitmap.createColorBitmap(context, collage.getWidth(), collage.getHeight()).getBitmap();
    }

    /**
     * Fills the colorizable slots with the painted colour at their centres, or with random colours.
     */
    private void paintSlots(Collage collage, android.graphics.Bitmap painted, boolean random) {
        for (int i = 0; i < collage.getPhotoslotCount(); ++i) {
            Photoslot slot = collage.getPhotoslot(i);
            if (!slot.isColorizable())
                continue;
            // Both coordinates are scaled by the collage width and capped at the last pixel, so a
            // centre at 1.0 still reads a valid pixel.
            int x = Math.min(collage.getWidth() - 1, (int) (slot.getBounds().centerX() * collage.getWidth()));
            int y = Math.min(collage.getHeight() - 1, (int) (slot.getBounds().centerY() * collage.getWidth()));
            slot.getPhotoLayer().setFillColor(random ? randomColor() : painted.getPixel(x, y));
        }
    }

    private static int randomColor() {
        // Math.random gives a hue in [0, 360).
        return Color.byHue((float) (Math.random() * 360)).getCode();
    }
}
