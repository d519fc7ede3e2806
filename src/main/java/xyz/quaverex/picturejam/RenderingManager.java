package xyz.quaverex.picturejam;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Rectangle;
import Beatmup.Rendering.Scene;
import Beatmup.Visual.AndroidGLDisplay;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

import xyz.quaverex.picturejam.Collage.Collage;

/**
 * Draws the collage preview into the collage display. The preview scene holds the collage scene
 * in a layer whose transform is the navigation (screen units: the screen is 1 wide), and the photo
 * dragging preview on top of it. Colour adjustments and the slots' frame settings are applied to
 * what is drawn, on screen and on export.
 */
public class RenderingManager {

    public static final float DEFAULT_HUE = 0f;
    public static final float DEFAULT_LUMINOSITY = 0.5f;
    public static final float DEFAULT_SATURATION = 0.5f;

    /**
     * Slider maxima as fractions of the collage's smaller side, in mask pixels.
     */
    private static final float MAX_CORNER_RADIUS = 0.125f;
    private static final float MAX_BORDER_WIDTH = 0.025f;
    private static final float MAX_BORDER_SLOPE = 0.025f;

    private static final float DRAGGING_PREVIEW_SIZE = 0.33f;   // screen widths

    private final Bitmap background;
    private final int screenWidthPx;
    private final ReentrantLock lock = new ReentrantLock();

    private AndroidGLDisplay display;
    private Collage collage;
    private Scene previewScene;
    private Scene.SceneLayer collagePreviewLayer;
    private Scene.ShapedBitmapLayer photoDraggingPreview;
    private boolean fitPending;

    private float hue = DEFAULT_HUE, luminosity = DEFAULT_LUMINOSITY, saturation = DEFAULT_SATURATION;
    private float cornerRadius, borderWidth, borderSlope;

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // a new display size: the collage is fitted into it again
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                fitPending = true;
                completeRedraw();
            }
        }
    };

    public RenderingManager(Context context, Bitmap background, int screenWidthPx) {
        this.background = background;
        this.screenWidthPx = screenWidthPx;
        buildPreviewScene(new Scene());
    }

    /**
     * A new preview scene per collage: the collage layer, then the hidden dragging preview.
     */
    private void buildPreviewScene(Scene collageScene) {
        previewScene = new Scene();
        collagePreviewLayer = previewScene.newSceneLayer(collageScene);
        collagePreviewLayer.setColorFilter(makeColorFilter());
        photoDraggingPreview = previewScene.newShapedBitmapLayer();
        AffineMapping size = new AffineMapping();
        size.scale(DRAGGING_PREVIEW_SIZE);
        photoDraggingPreview.setTransform(size);
        photoDraggingPreview.hide();
    }

    public void bindDisplay(AndroidGLDisplay display) {
        this.display = display;
        display.addOnLayoutChangeListener(layoutListener);
    }

    public void setCollage(Collage collage) {
        lock.lock();
        try {
            this.collage = collage;
            buildPreviewScene(collage.getScene());
            applyFrame();
            // fitted at the next draw, when the display has its size
            fitPending = true;
        }
        finally {
            lock.unlock();
        }
        completeRedraw();
    }

    /**
     * Places the collage centred in the display at the largest scale that shows it whole.
     */
    private void fitCollage(int width, int height) {
        float screenAspect = (float) height / width;
        float collageAspect = (float) collage.getHeight() / collage.getWidth();
        float scale = Rectangle.fit(1f, collageAspect, 1f, screenAspect);
        AffineMapping transform = new AffineMapping();
        transform.scale(scale);
        transform.setTranslation((1f - scale) / 2, (screenAspect - scale * collageAspect) / 2);
        collagePreviewLayer.setTransform(transform);
        fitPending = false;
    }

    /**
     * Screen pixels per collage pixel when the collage is as wide as the screen.
     */
    public float getCollagePreviewScale() {
        return (float) screenWidthPx / collage.getWidth();
    }

    public Scene.SceneLayer getCollagePreviewLayer() {
        return collagePreviewLayer;
    }

    public Scene.ShapedBitmapLayer getPhotoDraggingPreview() {
        return photoDraggingPreview;
    }

    /**
     * Keeps the renderer from drawing while the collage content changes. Reentrant.
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Draws the preview into the display. With wait set, waits until another thread releases the
     * lock; otherwise this frame is skipped while the lock is held elsewhere.
     */
    public void draw(boolean wait) {
        if (wait) {
            lock.lock();
        }
        else if (!lock.tryLock()) {
            return;
        }
        try {
            AndroidGLDisplay display = this.display;
            if (display == null || display.getWidth() <= 0 || display.getHeight() <= 0) {
                return;
            }
            int width = display.getWidth(), height = display.getHeight();
            android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            if (collage == null) {
                if (background != null) {
                    // the background image covers the display, centred
                    android.graphics.Bitmap bg = background.getBitmap();
                    float scale = Math.max((float) width / bg.getWidth(), (float) height / bg.getHeight());
                    float w = scale * bg.getWidth(), h = scale * bg.getHeight();
                    canvas.drawBitmap(bg, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
                }
            }
            else {
                if (fitPending) {
                    fitCollage(width, height);
                }
                AffineMapping screenToPixels = new AffineMapping();
                screenToPixels.scale(width);
                previewScene.render(canvas, screenToPixels);
            }
            display.setFrame(frame);
        }
        finally {
            lock.unlock();
        }
    }

    public void completeRedraw() {
        draw(true);
    }

    /**
     * Renders the collage alone with its adjustments at the size of the output bitmap.
     */
    public void renderImage(AndroidBitmap output) {
        lock.lock();
        try {
            Scene scene = new Scene();
            scene.newSceneLayer(collage.getScene()).setColorFilter(makeColorFilter());
            AffineMapping collageToPixels = new AffineMapping();
            collageToPixels.scale(output.getWidth());
            scene.render(new Canvas(output.getBitmap()), collageToPixels);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * @param hue       fraction of a full turn of the hue
     * @param redrawNow draws the preview right away
     */
    public void setHue(float hue, boolean redrawNow) {
        this.hue = hue;
        collagePreviewLayer.setColorFilter(makeColorFilter());
        if (redrawNow) {
            draw(false);
        }
    }

    public void setLuminosity(float luminosity) {
        this.luminosity = luminosity;
        collagePreviewLayer.setColorFilter(makeColorFilter());
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        collagePreviewLayer.setColorFilter(makeColorFilter());
    }

    /**
     * Hue rotation, then saturation, then brightness; neutral at the defaults.
     */
    private ColorMatrixColorFilter makeColorFilter() {
        double angle = Math.toRadians(360.0 * hue);
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // rotation of the hue about the grey axis, keeping the luminance
        ColorMatrix matrix = new ColorMatrix(new float[] {
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0
        });
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(2 * saturation);
        matrix.postConcat(saturationMatrix);
        float offset = 255 * (luminosity - 0.5f);
        matrix.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0
        }));
        return new ColorMatrixColorFilter(matrix);
    }

    public void setCornerRadius(float fraction) {
        cornerRadius = fraction * MAX_CORNER_RADIUS;
        applyFrame();
    }

    public void setBorderWidth(float fraction) {
        borderWidth = fraction * MAX_BORDER_WIDTH;
        applyFrame();
    }

    public void setBorderSlope(float fraction) {
        borderSlope = fraction * MAX_BORDER_SLOPE;
        applyFrame();
    }

    /**
     * Sets the frame on every slot, in mask pixels of the collage's size.
     */
    private void applyFrame() {
        if (collage == null) {
            return;
        }
        float size = Math.min(collage.getWidth(), collage.getHeight());
        for (int i = 0; i < collage.getPhotoslotCount(); i++) {
            collage.getPhotoslot(i).getPhotoLayer().setFrame(size * borderWidth, size * cornerRadius, size * borderSlope);
        }
    }

    /**
     * Releases the background image and the display.
     */
    public void cleanUp() {
        lock.lock();
        try {
            if (display != null) {
                display.removeOnLayoutChangeListener(layoutListener);
                display = null;
            }
            Bitmap.recycle(background);
        }
        finally {
            lock.unlock();
        }
    }
}
