// Stand-in for the Beatmup library (not served by any registry): a scene of layers. The GL
// renderer is not rebuilt: render() composites the layers with android.graphics.Canvas.
package Beatmup.Rendering;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Imaging.DistanceTransform;

/**
 * An ordered stack of layers, the first one at the bottom. Each layer has a transform mapping its
 * own space into the scene. A bitmap spans x in [0, 1] and y in [0, height / width] in its own
 * space.
 */
public class Scene {
    private final List<Layer> layers = new ArrayList<>();

    public BitmapLayer newBitmapLayer() {
        return add(new BitmapLayer());
    }

    public MaskedBitmapLayer newMaskedBitmapLayer() {
        return add(new MaskedBitmapLayer());
    }

    public ShapedBitmapLayer newShapedBitmapLayer() {
        return add(new ShapedBitmapLayer());
    }

    public SceneLayer newSceneLayer(Scene scene) {
        return add(new SceneLayer(scene));
    }

    private <T extends Layer> T add(T layer) {
        layers.add(layer);
        return layer;
    }

    /**
     * Returns the topmost visible layer hit at a point of the scene, or null.
     */
    public Layer getLayer(float x, float y) {
        for (int i = layers.size() - 1; i >= 0; --i) {
            Layer layer = layers.get(i);
            if (layer.isVisible() && layer.hitTest(x, y))
                return layer;
        }
        return null;
    }

    /**
     * Draws the visible layers, bottom to top, mapping the scene onto the canvas through
     * sceneToPixels.
     */
    public void render(Canvas canvas, AffineMapping sceneToPixels) {
        for (Layer layer: layers)
            if (layer.isVisible()) {
                AffineMapping layerToPixels = new AffineMapping();
                AffineMapping.compose(layer.transform, sceneToPixels, layerToPixels);
                layer.render(canvas, layerToPixels);
            }
    }

    private static Matrix toMatrix(AffineMapping mapping) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] { mapping.a11, mapping.a12, mapping.x, mapping.a21, mapping.a22, mapping.y, 0, 0, 1 });
        return matrix;
    }

    /**
     * Returns the mapping of the pixels of a bitmap (scaled by 1/sx, 1/sy), then through first
     * and second.
     */
    private static Matrix pixelMatrix(float sx, float sy, AffineMapping first, AffineMapping second) {
        AffineMapping mapping = new AffineMapping();
        mapping.a11 = 1 / sx;
        mapping.a22 = 1 / sy;
        AffineMapping.compose(mapping, first, mapping);
        AffineMapping.compose(mapping, second, mapping);
        return toMatrix(mapping);
    }

    /**
     * A layer of the scene.
     */
    public abstract static class Layer {
        private final AffineMapping transform = new AffineMapping();
        private boolean visible = true;

        Layer() {
        }

        public void getTransform(AffineMapping out) {
            out.assign(transform);
        }

        public AffineMapping getTransform() {
            return new AffineMapping(transform);
        }

        /**
         * Sets the mapping of the layer's space into its parent; the mapping is copied.
         */
        public void setTransform(AffineMapping transform) {
            this.transform.assign(transform);
        }

        public void show() {
            visible = true;
        }

        public void hide() {
            visible = false;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Tells whether the layer covers a point given in its parent's coordinates.
         */
        public boolean hitTest(float x, float y) {
            AffineMapping inverse = new AffineMapping();
            transform.getInverse(inverse);
            return hitTestLocal(inverse.mapX(x, y), inverse.mapY(x, y));
        }

        abstract boolean hitTestLocal(float x, float y);

        abstract void render(Canvas canvas, AffineMapping layerToPixels);
    }

    /**
     * A layer showing a bitmap through its image transform.
     */
    public static class BitmapLayer extends Layer {
        Bitmap bitmap;
        final AffineMapping imageTransform = new AffineMapping();
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        BitmapLayer() {
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void getImageTransform(AffineMapping out) {
            out.assign(imageTransform);
        }

        public AffineMapping getImageTransform() {
            return new AffineMapping(imageTransform);
        }

        /**
         * Sets the mapping of the bitmap's space into the layer's; the mapping is copied.
         */
        public void setImageTransform(AffineMapping transform) {
            imageTransform.assign(transform);
        }

        @Override
        boolean hitTestLocal(float x, float y) {
            AffineMapping inverse = new AffineMapping();
            imageTransform.getInverse(inverse);
            final float u = inverse.mapX(x, y), v = inverse.mapY(x, y);
            return u >= 0 && u <= 1 && v >= 0 && v <= (float) bitmap.getHeight() / bitmap.getWidth();
        }

        @Override
        void render(Canvas canvas, AffineMapping layerToPixels) {
            canvas.drawBitmap(bitmap.getBitmap(), pixelMatrix(bitmap.getWidth(), bitmap.getWidth(), imageTransform, layerToPixels), paint);
        }
    }

    /**
     * A bitmap layer shown only where its mask is set. The mask is placed by its own transform and
     * may be framed: shrunk by a border, its corners rounded and its edge softened.
     */
    public static class MaskedBitmapLayer extends BitmapLayer {
        private static final Paint MASK_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
        static {
            MASK_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        Bitmap mask;
        final AffineMapping maskTransform = new AffineMapping();
        int fillColor;
        private float borderWidth, cornerRadius, slope;

        // the framed mask as alpha, cropped to the mask's bounding box at (framedX, framedY)
        private android.graphics.Bitmap framed;
        private int framedX, framedY;
        private Bitmap framedSource;
        private int framedGeneration;
        private float framedBorder, framedCorner, framedSlope;

        MaskedBitmapLayer() {
        }

        public void setMask(Bitmap mask) {
            this.mask = mask;
        }

        /**
         * Sets the mapping of the mask's space into the layer's; the mapping is copied.
         */
        public void setMaskTransform(AffineMapping transform) {
            maskTransform.assign(transform);
        }

        /**
         * Sets the ARGB colour shown inside the mask under the bitmap; 0 shows none.
         */
        public void setFillColor(int argb) {
            fillColor = argb;
        }

        /**
         * Sets the frame in mask pixels: the mask is shrunk by borderWidth, its corners rounded by
         * cornerRadius and its edge softened over slope.
         */
        public void setFrame(float borderWidth, float cornerRadius, float slope) {
            this.borderWidth = borderWidth;
            this.cornerRadius = cornerRadius;
            this.slope = slope;
        }

        @Override
        boolean hitTestLocal(float x, float y) {
            AffineMapping inverse = new AffineMapping();
            maskTransform.getInverse(inverse);
            final int px = (int) Math.floor(inverse.mapX(x, y) * mask.getWidth());
            final int py = (int) Math.floor(inverse.mapY(x, y) * mask.getWidth());
            return px >= 0 && py >= 0 && px < mask.getWidth() && py < mask.getHeight() && mask.getMaskValue(px, py) > 0;
        }

        /**
         * Draws the fill colour and the bitmap, both clipped by the canvas's clip.
         */
        void renderContent(Canvas canvas, AffineMapping layerToPixels) {
            if (fillColor != 0)
                canvas.drawColor(fillColor);
            if (bitmap != null)
                super.render(canvas, layerToPixels);
        }

        @Override
        void render(Canvas canvas, AffineMapping layerToPixels) {
            android.graphics.Bitmap alpha = getFramedMask();
            if (alpha == null)
                return;
            Matrix maskMatrix = pixelMatrix(mask.getWidth(), mask.getWidth(), maskTransform, layerToPixels);
            maskMatrix.preTranslate(framedX, framedY);
            Path clip = new Path();
            clip.addRect(0, 0, alpha.getWidth(), alpha.getHeight(), Path.Direction.CW);
            clip.transform(maskMatrix);
            RectF bounds = new RectF(0, 0, alpha.getWidth(), alpha.getHeight());
            maskMatrix.mapRect(bounds);

            final int saved = canvas.save();
            canvas.clipPath(clip);
            canvas.saveLayer(bounds, null);
            renderContent(canvas, layerToPixels);
            canvas.drawBitmap(alpha, maskMatrix, MASK_PAINT);
            canvas.restoreToCount(saved);
        }

        /**
         * Returns the framed mask as a white bitmap whose alpha is the mask level, or null when the
         * mask is empty. It is computed again only when the mask, its pixels or the frame change.
         */
        private android.graphics.Bitmap getFramedMask() {
            final android.graphics.Bitmap source = mask.getBitmap();
            if (framedSource == mask && framedGeneration == source.getGenerationId()
                    && framedBorder == borderWidth && framedCorner == cornerRadius && framedSlope == slope)
                return framed;
            framedSource = mask;
            framedGeneration = source.getGenerationId();
            framedBorder = borderWidth;
            framedCorner = cornerRadius;
            framedSlope = slope;

            final int mw = mask.getWidth(), mh = mask.getHeight();
            final int[] pixels = new int[mw * mh];
            source.getPixels(pixels, 0, mw, 0, 0, mw, mh);
            int minX = mw, minY = mh, maxX = -1, maxY = -1;
            for (int y = 0; y < mh; ++y)
                for (int x = 0; x < mw; ++x)
                    if ((pixels[y * mw + x] & 0xFF0000) != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
            framed = null;
            if (maxX < 0)
                return null;

            // one pixel of margin, so the border of the mask is seen as outside
            framedX = minX - 1;
            framedY = minY - 1;
            final int w = maxX - minX + 3, h = maxY - minY + 3;
            final float[] level = new float[w * h];
            for (int y = 1; y < h - 1; ++y)
                for (int x = 1; x < w - 1; ++x)
                    level[y * w + x] = (pixels[(y + framedY) * mw + x + framedX] >> 16 & 0xFF) / 255f;

            if (borderWidth > 0 || cornerRadius > 0 || slope > 0) {
                final boolean[] feature = new boolean[w * h];
                for (int i = 0; i < feature.length; ++i)
                    feature[i] = level[i] < 0.5f;
                float[] distance = DistanceTransform.compute(feature, w, h);
                if (borderWidth > 0 || cornerRadius > 0) {
                    // erode by the border and the radius, then dilate by the radius: an opening
                    for (int i = 0; i < feature.length; ++i)
                        feature[i] = distance[i] > borderWidth + cornerRadius;
                    if (cornerRadius > 0) {
                        distance = DistanceTransform.compute(feature, w, h);
                        for (int i = 0; i < feature.length; ++i)
                            feature[i] = distance[i] <= cornerRadius;
                    }
                    for (int i = 0; i < feature.length; ++i)
                        feature[i] = !feature[i];
                    distance = DistanceTransform.compute(feature, w, h);
                }
                for (int i = 0; i < level.length; ++i)
                    level[i] *= slope > 0 ? Math.min(1f, distance[i] / slope) : (distance[i] > 0 ? 1f : 0f);
            }

            final int[] alpha = new int[w * h];
            for (int i = 0; i < alpha.length; ++i)
                alpha[i] = Math.round(255 * level[i]) << 24 | 0xFFFFFF;
            framed = android.graphics.Bitmap.createBitmap(alpha, w, h, android.graphics.Bitmap.Config.ARGB_8888);
            return framed;
        }
    }

    /**
     * A masked layer whose shape is the unit square with rounded corners, placed by the mask
     * transform; the bitmap is stretched over the shape.
     */
    public static class ShapedBitmapLayer extends MaskedBitmapLayer {
        private static final float CORNER_RADIUS = 0.1f;  // in shape widths

        ShapedBitmapLayer() {
        }

        /**
         * Moves the layer so that the centre of its shape lands on (x, y) of the parent.
         */
        public void setCenterPosition(float x, float y) {
            AffineMapping transform = getTransform();
            final float cx = maskTransform.mapX(0.5f, 0.5f), cy = maskTransform.mapY(0.5f, 0.5f);
            transform.x += x - transform.mapX(cx, cy);
            transform.y += y - transform.mapY(cx, cy);
            setTransform(transform);
        }

        /**
         * Turns the layer about the centre of its shape, relative to its current orientation.
         */
        public void rotate(float degrees) {
            AffineMapping transform = getTransform();
            final float cx = maskTransform.mapX(0.5f, 0.5f), cy = maskTransform.mapY(0.5f, 0.5f);
            final float x = transform.mapX(cx, cy), y = transform.mapY(cx, cy);
            transform.rotateDegrees(degrees);
            setTransform(transform);
            setCenterPosition(x, y);
        }

        public float getOrientation() {
            return getTransform().getOrientationDegrees();
        }

        @Override
        void render(Canvas canvas, AffineMapping layerToPixels) {
            AffineMapping shapeToPixels = new AffineMapping();
            AffineMapping.compose(maskTransform, layerToPixels, shapeToPixels);
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, 1, 1), CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW);
            clip.transform(toMatrix(shapeToPixels));

            final int saved = canvas.save();
            canvas.clipPath(clip);
            if (fillColor != 0)
                canvas.drawColor(fillColor);
            if (bitmap != null)
                canvas.drawBitmap(bitmap.getBitmap(), pixelMatrix(bitmap.getWidth(), bitmap.getHeight(), maskTransform, layerToPixels), paint);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * A layer holding a whole scene, mapped into the parent by the layer's transform and drawn
     * through an optional colour filter.
     */
    public static class SceneLayer extends Layer {
        private final Scene scene;
        private ColorFilter colorFilter;

        SceneLayer(Scene scene) {
            this.scene = scene;
        }

        public Scene getScene() {
            return scene;
        }

        public void setColorFilter(ColorFilter colorFilter) {
            this.colorFilter = colorFilter;
        }

        @Override
        boolean hitTestLocal(float x, float y) {
            return scene.getLayer(x, y) != null;
        }

        @Override
        void render(Canvas canvas, AffineMapping layerToPixels) {
            if (colorFilter == null) {
                scene.render(canvas, layerToPixels);
                return;
            }
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);
            final int saved = canvas.saveLayer(null, paint);
            scene.render(canvas, layerToPixels);
            canvas.restoreToCount(saved);
        }
    }
}
