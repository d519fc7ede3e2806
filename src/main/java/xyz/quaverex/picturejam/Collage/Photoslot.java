package xyz.quaverex.picturejam.Collage;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Rendering.Scene;

import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

/**
 * A photo slot of a collage: a masked layer of the collage scene holding the user's photo. Its
 * image transform maps the photo (x in [0,1], y in [0,h/w]) into collage scene units.
 */
public class Photoslot {

    /**
     * Initial placements of a photo: it covers the slot, turned clockwise by a multiple of 90
     * degrees.
     */
    public enum DefaultMapping {
        FIT, FIT_AND_ROTATE_90, FIT_AND_ROTATE_180, FIT_AND_ROTATE_270
    }

    private static final float MAX_ZOOM_FACTOR = 4f;
    private static final int MAX_FACES = 4;

    private final int id;
    private final Scene.MaskedBitmapLayer layer;
    private final RectF bounds;
    private final boolean colorizable;

    private Bitmap photo;
    private AffineMapping photoTransform;   // the photo's transform while the camera preview runs
    private boolean cameraPreview;

    Photoslot(int id, Scene.MaskedBitmapLayer layer, RectF bounds, boolean colorizable) {
        this.id = id;
        this.layer = layer;
        this.bounds = bounds;
        this.colorizable = colorizable;
    }

    /**
     * The slot index in its collage, 0 to n-1.
     */
    public int getPhotoslotID() {
        return id;
    }

    public Scene.MaskedBitmapLayer getPhotoLayer() {
        return layer;
    }

    /**
     * Bounding box of the slot's mask in collage scene units.
     */
    public RectF getBounds() {
        return bounds;
    }

    boolean isColorizable() {
        return colorizable;
    }

    public boolean isPhotoLoaded() {
        return photo != null;
    }

    public boolean isCameraPreview() {
        return cameraPreview;
    }

    /**
     * The photo's image transform, also while the camera preview runs in the slot.
     */
    AffineMapping getPhotoTransform() {
        return cameraPreview ? new AffineMapping(photoTransform) : layer.getImageTransform();
    }

    /**
     * Puts a photo into the slot so that it covers the slot, turned as the mapping says.
     * @param recyclePrevious   frees the photo the slot held before
     */
    public void insertPhoto(Bitmap bitmap, DefaultMapping mapping, boolean recyclePrevious) {
        Bitmap previous = photo;
        AffineMapping transform = fit(bitmap, mapping);
        photo = bitmap;
        if (cameraPreview)
            photoTransform = transform;
        else {
            layer.setBitmap(bitmap);
            layer.setImageTransform(transform);
        }
        if (recyclePrevious && previous != bitmap)
            Bitmap.recycle(previous);
    }

    /**
     * Returns the default mapping whose rotation is the closest to the mapping's orientation.
     */
    public static DefaultMapping getClosestDefaultMapping(AffineMapping mapping) {
        int quarters = Math.round(mapping.getOrientationDegrees() / 90f);
        return DefaultMapping.values()[(quarters % 4 + 4) % 4];
    }

    /**
     * The centre of the slot, in collage scene units.
     */
    public Point getReferencePoint() {
        return new Point(bounds.centerX(), bounds.centerY());
    }

    /**
     * The image transform scale at which the shown bitmap just covers the slot.
     */
    public float getMinZoom() {
        Bitmap bitmap = layer.getBitmap();
        return bitmap == null ? 1f : coverScale(bitmap, layer.getImageTransform());
    }

    public float getMaxZoom() {
        return MAX_ZOOM_FACTOR * getMinZoom();
    }

    /**
     * Exchanges the photos of two slots; each keeps its framing relative to its slot. With null,
     * the photo is removed from this slot.
     */
    public void swapPhotos(Photoslot other) {
        Bitmap myPhoto = photo;
        AffineMapping myTransform = layer.getImageTransform();
        if (other == null) {
            setPhoto(null, new AffineMapping());
            return;
        }
        Bitmap otherPhoto = other.photo;
        AffineMapping otherTransform = other.layer.getImageTransform();
        setPhoto(otherPhoto, otherPhoto == null ? new AffineMapping() : moveFrom(other, otherPhoto, otherTransform));
        other.setPhoto(myPhoto, myPhoto == null ? new AffineMapping() : other.moveFrom(this, myPhoto, myTransform));
    }

    /**
     * Moves the photo so that the detected faces come as close to the slot centre as the photo
     * still covering the slot allows. Without a face the mapping stays.
     */
    public void autoalignByFaceDetection(AndroidBitmap bitmap) {
        android.graphics.Bitmap source = bitmap.getBitmap();
        // the detector takes RGB_565 bitmaps of an even width
        int width = source.getWidth() & ~1;
        android.graphics.Bitmap rgb = android.graphics.Bitmap.createBitmap(source, 0, 0, width, source.getHeight())
                .copy(android.graphics.Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, rgb.getHeight(), MAX_FACES).findFaces(rgb, faces);
        rgb.recycle();
        if (count == 0)
            return;

        // mean of the faces' mid points, in bitmap units (the width is 1)
        float faceX = 0, faceY = 0;
        PointF midPoint = new PointF();
        for (int i = 0; i < count; ++i) {
            faces[i].getMidPoint(midPoint);
            faceX += midPoint.x;
            faceY += midPoint.y;
        }
        faceX /= count * source.getWidth();
        faceY /= count * source.getWidth();

        AffineMapping transform = layer.getImageTransform();
        Point center = getReferencePoint();
        shiftCovering(transform, photo, center.x - transform.mapX(faceX, faceY), center.y - transform.mapY(faceX, faceY));
        layer.setImageTransform(transform);
    }

    /**
     * Shows a camera frame in the slot instead of its photo, fitted to cover the slot.
     */
    public void startCameraPreview(Bitmap frame) {
        if (!cameraPreview) {
            photoTransform = layer.getImageTransform();
            cameraPreview = true;
        }
        layer.setBitmap(frame);
        layer.setImageTransform(fit(frame, DefaultMapping.FIT));
    }

    public void updateCameraPreview(Bitmap frame) {
        layer.setBitmap(frame);
    }

    /**
     * Shows the slot's photo again, or nothing when it has none.
     */
    public void stopCameraPreview() {
        if (cameraPreview) {
            cameraPreview = false;
            setPhoto(photo, photoTransform);
        }
    }

    private void setPhoto(Bitmap bitmap, AffineMapping transform) {
        photo = bitmap;
        layer.setBitmap(bitmap);
        layer.setImageTransform(transform);
    }

    /**
     * Returns the image transform that centres the bitmap, turned as the mapping says, on the slot
     * at the scale that just covers it.
     */
    private AffineMapping fit(Bitmap bitmap, DefaultMapping mapping) {
        final float[] COS = {1, 0, -1, 0}, SIN = {0, 1, 0, -1};
        int quarter = mapping.ordinal();
        float height = (float) bitmap.getHeight() / bitmap.getWidth();
        float scale = coverScale(height, quarter % 2 == 1);
        AffineMapping transform = new AffineMapping();
        transform.a11 = scale * COS[quarter];
        transform.a12 = -scale * SIN[quarter];
        transform.a21 = scale * SIN[quarter];
        transform.a22 = scale * COS[quarter];
        transform.setTranslation(
                bounds.centerX() - transform.mapX(0.5f, height / 2),
                bounds.centerY() - transform.mapY(0.5f, height / 2));
        return transform;
    }

    private float coverScale(float bitmapHeight, boolean turned) {
        return turned ? Math.max(bounds.width() / bitmapHeight, bounds.height())
                : Math.max(bounds.width(), bounds.height() / bitmapHeight);
    }

    private float coverScale(Bitmap bitmap, AffineMapping transform) {
        return coverScale((float) bitmap.getHeight() / bitmap.getWidth(), getClosestDefaultMapping(transform).ordinal() % 2 == 1);
    }

    /**
     * Returns the transform of a photo of the slot from, carried over into this slot: the same
     * offset from the slot centre and zoom relative to the covering scale, still covering.
     */
    private AffineMapping moveFrom(Photoslot from, Bitmap bitmap, AffineMapping transform) {
        float k = coverScale(bitmap, transform) / from.coverScale(bitmap, transform);
        AffineMapping moved = new AffineMapping(transform);
        moved.scale(k);
        moved.setTranslation(
                k * (transform.x - from.bounds.centerX()) + bounds.centerX(),
                k * (transform.y - from.bounds.centerY()) + bounds.centerY());
        shiftCovering(moved, bitmap, 0, 0);
        return moved;
    }

    /**
     * Shifts the transform by (dx, dy), cut so that the mapped bitmap keeps covering the slot
     * bounds (centred on them where it is too small).
     */
    private void shiftCovering(AffineMapping transform, Bitmap bitmap, float dx, float dy) {
        float height = (float) bitmap.getHeight() / bitmap.getWidth();
        float[] xs = {transform.mapX(0, 0), transform.mapX(1, 0), transform.mapX(0, height), transform.mapX(1, height)};
        float[] ys = {transform.mapY(0, 0), transform.mapY(1, 0), transform.mapY(0, height), transform.mapY(1, height)};
        float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        transform.x += clamp(dx, bounds.right - maxX, bounds.left - minX);
        transform.y += clamp(dy, bounds.bottom - maxY, bounds.top - minY);
    }

    private static float clamp(float value, float low, float high) {
        return low > high ? (low + high) / 2 : Math.max(low, Math.min(high, value));
    }
}
