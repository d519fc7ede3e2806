package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import xyz.quaverex.picturejam.Collage.Photoslot;

/**
 * Links the aligning view with a photoslot: the view's frame stands for the slot's bounding box,
 * so the viewport (frame unit square -> image pixels) and the slot's image transform (image ->
 * collage) are two forms of the same alignment.
 */
public class AligningImageViewListener implements AnimatedImageView.ActionListener {

    private static final int MAX_FACES = 8;

    private Photoslot slot;

    /**
     * Mapping of the frame unit square into the collage: the slot's bounding box.
     */
    private AffineMapping frameToCollage() {
        RectF bounds = slot.getBounds();
        AffineMapping m = new AffineMapping();
        m.a11 = bounds.width();
        m.a22 = bounds.height();
        m.setTranslation(bounds.left, bounds.top);
        return m;
    }

    /**
     * Mapping of the bitmap space (width of 1) into pixels.
     */
    private static AffineMapping bitmapToPixels(Bitmap bitmap) {
        AffineMapping m = new AffineMapping();
        m.a11 = m.a22 = bitmap.getWidth();
        return m;
    }

    /**
     * Sets the view's frame proportions and viewport from the slot's shape and current mapping.
     */
    public void prepare(AnimatedImageView view, Photoslot slot) {
        this.slot = slot;
        RectF bounds = slot.getBounds();
        view.setFrameAspectRatio(bounds.height() / bounds.width());
        // frame -> collage -> bitmap space -> pixels
        AffineMapping viewport = slot.getPhotoLayer().getImageTransform();
        viewport.getInverse(viewport);
        AffineMapping.compose(frameToCollage(), viewport, viewport);
        AffineMapping.compose(viewport, bitmapToPixels(slot.getPhotoLayer().getBitmap()), viewport);
        view.setViewportMapping(viewport);
    }

    /**
     * Turns a viewport back into the slot's image transform (bitmap space -> collage).
     */
    public AffineMapping retrieveMapping(AffineMapping viewport, Bitmap slotBitmap) {
        AffineMapping mapping = new AffineMapping();
        viewport.getInverse(mapping);
        AffineMapping.compose(bitmapToPixels(slotBitmap), mapping, mapping);
        AffineMapping.compose(mapping, frameToCollage(), mapping);
        return mapping;
    }

    /**
     * Fits the photo into the frame, as large as possible and turned by the quarter turns of its
     * mapping (e.g. its EXIF rotation), centred on the faces when some are found, else on the
     * photo's centre.
     */
    public void autoAlign(AnimatedImageView view) {
        android.graphics.Bitmap bitmap = view.getImageBitmap();
        if (bitmap == null) return;
        int quarters = Photoslot.getClosestDefaultMapping(slot.getPhotoLayer().getImageTransform()).ordinal();
        float pixelsX = bitmap.getWidth() / 2f, pixelsY = bitmap.getHeight() / 2f;
        // the photo as shown, turned
        float width = 2 * (quarters % 2 == 0 ? pixelsX : pixelsY), height = 2 * (quarters % 2 == 0 ? pixelsY : pixelsX);
        RectF bounds = slot.getBounds();
        float aspect = bounds.height() / bounds.width();
        float frameWidth = Math.min(width, height / aspect), frameHeight = frameWidth * aspect;

        PointF center = new PointF(pixelsX, pixelsY);
        findFaces(bitmap, center);
        AffineMapping turn = new AffineMapping();
        turn.rotateDegrees(90 * quarters);
        center.set(turn.mapX(center.x - pixelsX, center.y - pixelsY) + width / 2,
                turn.mapY(center.x - pixelsX, center.y - pixelsY) + height / 2);

        AffineMapping viewport = new AffineMapping();
        viewport.a11 = frameWidth;
        viewport.a22 = frameHeight;
        viewport.setTranslation(
                Math.max(0, Math.min(width - frameWidth, center.x - frameWidth / 2)) - width / 2,
                Math.max(0, Math.min(height - frameHeight, center.y - frameHeight / 2)) - height / 2);
        // from the turned photo back to its pixels
        viewport.rotateDegrees(-90 * quarters);
        viewport.setTranslation(viewport.x + pixelsX, viewport.y + pixelsY);
        view.animateViewport(viewport);
    }

    /**
     * Puts the centre of the faces found in the bitmap into center; leaves it when none is found.
     */
    private static void findFaces(android.graphics.Bitmap bitmap, PointF center) {
        // the detector takes RGB 565 bitmaps of even width
        android.graphics.Bitmap input = android.graphics.Bitmap.createBitmap(
                bitmap.getWidth() & ~1, bitmap.getHeight(), android.graphics.Bitmap.Config.RGB_565);
        new Canvas(input).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(input.getWidth(), input.getHeight(), MAX_FACES).findFaces(input, faces);
        input.recycle();
        if (count <= 0) return;

        RectF area = null;
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(mid);
            float r = faces[i].eyesDistance();
            RectF face = new RectF(mid.x - r, mid.y - r, mid.x + r, mid.y + r);
            if (area == null) area = face;
            else area.union(face);
        }
        center.set(area.centerX(), area.centerY());
    }

    /**
     * Brings the frame centre back onto the photo when the user dragged it off.
     */
    @Override
    public void onImageReleased(AnimatedImageView view) {
        android.graphics.Bitmap bitmap = view.getImageBitmap();
        AffineMapping viewport = view.getViewportMapping();
        float x = viewport.mapX(0.5f, 0.5f), y = viewport.mapY(0.5f, 0.5f);
        float dx = Math.max(0, Math.min(bitmap.getWidth(), x)) - x;
        float dy = Math.max(0, Math.min(bitmap.getHeight(), y)) - y;
        if (dx != 0 || dy != 0) {
            viewport.setTranslation(viewport.x + dx, viewport.y + dy);
            view.animateViewport(viewport);
        }
    }
}
