/*
 * Routes touch gestures on the collage display into one of three actions: panning and zooming the
 * whole collage preview, repositioning the photo inside the selected slot, or dragging a photo
 * onto another slot. onPointerDown picks the layer under the finger and calls switchMode, which
 * seeds the base class through setGesture with the current transform and its zoom limits.
 * onGesture and onRelease then pass each updated mapping to applyGesture, which corrects it for
 * the current mode and writes it to the preview layer, the slot's image or the dragging preview.
 * The mode field and the scratch mappings tA and tB carry state between these calls. Pointer-down
 * events are ignored until setCollage supplies a collage, and every release records the result
 * through the collage's state methods and returns mode to UNDEFINED.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Point;
import Beatmup.Geometry.Rectangle;
import Beatmup.Rendering.Scene;
import Beatmup.Visual.AndroidGLDisplay;
import Beatmup.Visual.Animator;
import Beatmup.Visual.GestureListener;

import android.util.DisplayMetrics;

import java.io.File;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.IOControl.CameraManager;

public class CollageViewSceneListener extends GestureListener {

    /**
     * Tolerance given in inches; computePointerTolerance converts it to a fraction of the display
     * width before it reaches the base class.
     */
    private static final float POINTER_TOLERANCE_INCH = 0.1f;

    private Collage collage;
    private final RenderingManager renderingManager;
    private final CameraManager cameraManager;
    private AndroidGLDisplay display;
    private MainWorkActivity activity;

    private GestureMode mode;
    private float collageAspectRatio;

    /**
     * A value of 0 means "not computed yet"; switchMode fills it lazily once the display reports a
     * nonzero width.
     */
    private float minNavigationScale;
    private float maxNavigationScale;

    /**
     * Margins in display-width units: the collage is edge-clamped only when it overshoots the
     * screen by more than twice these, and centered otherwise.
     */
    private static final float PAD_X = 0.01f;
    private static final float PAD_Y = 0.01f;

    private Scene.Layer pickedLayer;
    private Photoslot initialSlot;
    private float holdX, holdY;
    private final String TEMP_FILENAME_TO_SWAP = "pslot_swapping";

    /**
     * Scratch mappings shared by several methods; each use overwrites them before reading.
     */
    private AffineMapping tA, tB;

    private enum GestureMode {
        UNDEFINED, NAVIGATION, ALIGNMENT, PHOTO_SWAPPING
    }

    /**
     * The screen width in inches is widthPixels / xdpi, so 1080 px at 400 dpi gives 2.7 in and a
     * tolerance of 0.1 / 2.7, about 0.037 of the width.
     */
    private static float computePointerTolerance(MainWorkActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return POINTER_TOLERANCE_INCH / (metrics.widthPixels / metrics.xdpi);
    }

    public CollageViewSceneListener(RenderingManager renderingManager, CameraManager cameraManager,
                                    AndroidGLDisplay display, MainWorkActivity activity) {
        super(computePointerTolerance(activity));

        this.renderingManager = renderingManager;
        this.cameraManager = cameraManager;
        this.display = display;
        this.activity = activity;

        display.setGestureListener(this);
        enableHoldEvent(Animator.getInstance());

        mode = GestureMode.UNDEFINED;
        minNavigationScale = 0f;
        maxNavigationScale = 4.0f;
        tA = new AffineMapping();
        tB = new AffineMapping();
    }

    /**
     * Inverts the preview layer transform so the screen point is expressed in collage coordinates
     * before asking the scene which layer lies there; callers treat a null result as empty space.
     */
    private Scene.Layer pickLayer(float x, float y) {
        renderingManager.getCollagePreviewLayer().getTransform(tA);
        tA.getInverse(tA);
        return collage.getScene().getLayer(tA.mapX(x, y), tA.mapY(x, y));
    }

    @Override
    protected void resolveGesture(AffineMapping target, float X1, float Y1, float X2, float Y2, float newX1, float newY1, float newX2, float newY2) {
        if (Static.hasCollage()) {
            Photoslot slot = Static.getCollage().getSelectedPhotoslot();
            if (mode == GestureMode.ALIGNMENT && slot != null) {
                float temp;
                slot.getPhotoLayer().getTransform(tA);
                // Combines the photo transform with the preview transform so that the single
                // inverse maps screen points straight into photo space.
                AffineMapping.compose(tA, renderingManager.getCollagePreviewLayer().getTransform(), tA);
                tA.getInverse(tA);

                // temp keeps the new x because mapY must still receive the original X1.
                temp = tA.mapX(X1, Y1);
                Y1 = tA.mapY(X1, Y1);
                X1 = temp;

                temp = tA.mapX(newX1, newY1);
                newY1 = tA.mapY(newX1, newY1);
                newX1 = temp;

                // A NaN second pointer marks a one-finger gesture, which has no second pair to
                // convert.
                if (!Float.isNaN(X2) && !Float.isNaN(Y2)) {
                    temp = tA.mapX(X2, Y2);
                    Y2 = tA.mapY(X2, Y2);
                    X2 = temp;

                    temp = tA.mapX(newX2, newY2);
                    newY2 = tA.mapY(newX2, newY2);
                    newX2 = temp;
                }

            }

            super.resolveGesture(target, X1, Y1, X2, Y2, newX1, newY1, newX2, newY2);
        }
    }

    /**
     * Returns false only in NAVIGATION mode; onGesture passes this value back to the base class.
     */
    public boolean applyGesture(AffineMapping gesture) {

        boolean notFilledWithImage = true;

        switch (mode) {
            case NAVIGATION: {
                // Removes rotation and shear while keeping the area factor: a determinant of 4
                // gives a uniform scale of 2.
                float scale = (float)Math.sqrt(gesture.det());
                gesture.a11 = gesture.a22 = scale;
                gesture.a12 = gesture.a21 = 0f;

                // The screen is treated as 1 unit wide and screenAspectRatio units high; the
                // collage spans scale by h.
                float screenAspectRatio = (float) display.getHeight() / (float) display.getWidth();
                final float h = scale * collageAspectRatio;
                // testX is how far the right edge sits beyond the screen. With scale 1.5 and x =
                // -0.8, testX = -0.3, so correctX = -0.3 and x becomes -0.5, putting the right
                // edge back at 1; with x = 0.2, correctX = 0.2 and the left edge snaps to 0.
                final float testX = gesture.x + scale - 1f;
                final float testY = gesture.y + h - screenAspectRatio;
                float correctX, correctY;

                // A collage no wider than 1.02 is centered instead: scale 0.8 ends with x = 0.5 -
                // 0.4 = 0.1.
                if (scale > 1 + 2 * PAD_X)
                    correctX = Math.min(0f, testX) + Math.max(0f, gesture.x);
                else
                    correctX = gesture.x + 0.5f * scale - 0.5f;

                // Same clamp-or-center rule vertically, measured against the screen height.
                if (h > screenAspectRatio + 2 * PAD_Y)
                    correctY = Math.min(0f, testY) + Math.max(0f, gesture.y);
                else
                    correctY = gesture.y + 0.5f * h - 0.5f * screenAspectRatio;

                gesture.x -= correctX;
                gesture.y -= correctY;
                renderingManager.getCollagePreviewLayer().setTransform(gesture);
                notFilledWithImage = false;
                break;
            }
            case ALIGNMENT: {
                // Keeps the slot's reference point inside the photo: tB maps it into image space,
                // where the photo spans 0..1 across and 0..h down. A point at x = 1.3 gives
                // correctX = 0.3, and moving the origin to where (0.3, y) was puts the point back
                // on the right edge. A point at -0.2 keeps correctX = -0.2 and lands on the left
                // edge.
                Photoslot slot = Static.getCollage().getSelectedPhotoslot();
                if (slot != null) {
                    tA.assign(gesture);

                    tA.getInverse(tB);
                    Point p = slot.getReferencePoint();
                    float correctX = tB.mapX(p.x, p.y);
                    float correctY = tB.mapY(p.x, p.y);

                    if (correctX > 1f) correctX -= 1f;
                    else if (correctX > 0) correctX = 0;
                    float h;
                    // h is the image aspect ratio, taken from the camera preview size while the
                    // slot shows the camera and from the bitmap otherwise.
                    if (slot.isCameraPreview()) {
                        h = (float)cameraManager.getPreviewHeight() / (float)cameraManager.getPreviewWidth();
                    } else {
                        Bitmap bmp = slot.getPhotoLayer().getBitmap();
                        h = (float)bmp.getHeight() / bmp.getWidth();
                    }
                    if (correctY > h) correctY -= h;
                    else if (correctY > 0) correctY = 0;

                    tA.setTranslation(
                            tA.mapX(correctX, correctY),
                            tA.mapY(correctX, correctY));

                    slot.getPhotoLayer().setImageTransform(tA);
                }
                break;
            }
            // Only the gesture translation matters here; scale was locked to 1 in switchMode.
            case PHOTO_SWAPPING:
                renderingManager.getPhotoDraggingPreview().setCenterPosition(gesture.x, gesture.y);
                break;
        }

        return notFilledWithImage;
    }

    /**
     * Any active dragging preview is hidden first. Each branch seeds the base class with the
     * current transform and its zoom limits, and ALIGNMENT and PHOTO_SWAPPING leave mode unchanged
     * when no slot is selected.
     */
    public void switchMode(GestureMode target) {

        if (mode == GestureMode.PHOTO_SWAPPING)
            renderingManager.getPhotoDraggingPreview().hide();

        switch (target) {
            case NAVIGATION:
                // The lower zoom limit is derived from the collage and screen aspect ratios
                // through Rectangle.fit, and only once the display has a width.
                if (minNavigationScale == 0f && display.getWidth() > 0) {
                    minNavigationScale = Rectangle.fit(1f, collageAspectRatio, 1f, (float)display.getHeight() / display.getWidth());
                }
                mode = GestureMode.NAVIGATION;
                renderingManager.getCollagePreviewLayer().getTransform(tA);
                setGesture(tA, minNavigationScale, maxNavigationScale);
                break;
            case ALIGNMENT: {
                Photoslot slot = collage.getSelectedPhotoslot();
                if (slot != null) {
                    mode = GestureMode.ALIGNMENT;
                    slot.getPhotoLayer().getImageTransform(tB);
                    setGesture(tB, slot.getMinZoom(), slot.getMaxZoom());
                }
                break;
            }
            case PHOTO_SWAPPING:
                initialSlot = collage.getSelectedPhotoslot();
                if (initialSlot != null) {
                    mode = GestureMode.PHOTO_SWAPPING;
                    Scene.ShapedBitmapLayer draggingPreview = renderingManager.getPhotoDraggingPreview();
                    Bitmap bitmap = initialSlot.getPhotoLayer().getBitmap();
                    draggingPreview.setBitmap(bitmap);

                    // Scaling y by the bitmap aspect makes the mask follow the photo's
                    // proportions.
                    AffineMapping myTransform = new AffineMapping();
                    myTransform.a22 = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                    draggingPreview.setMaskTransform(myTransform);

                    // Rotates by the difference so the preview ends at the same orientation as the
                    // photo in its slot.
                    draggingPreview.rotate(initialSlot.getPhotoLayer().getImageTransform().getOrientationDegrees()
                            - draggingPreview.getOrientation());
                    draggingPreview.setCenterPosition(holdX, holdY);
                    draggingPreview.show();

                    // The same mapping is reused as the gesture start, holding only the hold
                    // point, and the 1..1 limits allow translation only.
                    myTransform.setIdentity();
                    myTransform.setTranslation(holdX, holdY);
                    setGesture(myTransform, 1f, 1f);
                }
                break;
        }
    }

    /**
     * Clearing minNavigationScale forces it to be recomputed for the new aspect ratio on the next
     * navigation.
     */
    public void setCollage(Collage collage) {
        this.collage = collage;
        collageAspectRatio = (float) collage.getHeight() / (float) collage.getWidth();
        minNavigationScale = 0;
        reset();
    }

    public void setMaxZoom(float val) {
        // Never below the lower limit; while that limit is still 0, any non-negative value is
        // accepted.
        maxNavigationScale = Math.max(minNavigationScale, val);
    }

    @Override
    public void onTap(float x, float y) {
        // Acts on the layer picked at pointer-down, not on the tap coordinates. While the camera
        // preview runs, a tap starts the camera in another slot or stops it in its own slot;
        // otherwise it asks the activity to load a photo into the slot.
        if (pickedLayer != null) {
            Photoslot newSlot = collage.selectPhotoslot(pickedLayer);
            if (newSlot != null) {
                if (cameraManager.isPreviewActive()) {
                    if (!newSlot.isCameraPreview())
                        cameraManager.startCamera(newSlot);
                    else
                        cameraManager.stopCamera(newSlot);
                }
                else
                    activity.loadPhotoToSlot(newSlot);
            }
        }
    }

    @Override
    public void onHold(float x, float y) {
        // Dragging starts only from a slot with a loaded photo, picked by the first finger, and
        // only while no camera preview is active.
        if (initialSlot != null && initialSlot.isPhotoLoaded() && !cameraManager.isPreviewActive()) {
            holdX = x;
            holdY = y;
            switchMode(GestureMode.PHOTO_SWAPPING);
        }
    }

    @Override
    public void onPointerDown(int pointerNumber, float x, float y) {
        if (collage != null) {
            // The first finger decides the mode, with initialSlot assigned inside the condition.
            // Empty space, a layer without a slot, or a slot holding neither photo nor camera
            // means navigation. A second finger keeps alignment only on the same filled slot, and
            // any further finger falls back to navigation.
            Scene.Layer newPickedLayer = pickLayer(x, y);
            if (pointerNumber == 0) {
                pickedLayer = newPickedLayer;
                initialSlot = null;
                if (pickedLayer == null || ((initialSlot = collage.selectPhotoslot(pickedLayer)) == null)
                        || (!initialSlot.isPhotoLoaded() && !initialSlot.isCameraPreview()))
                    switchMode(GestureMode.NAVIGATION);
                else
                    switchMode(GestureMode.ALIGNMENT);
            } else if (pointerNumber == 1) {
                if (pickedLayer != null && pickedLayer.equals(newPickedLayer)) {
                    Photoslot slot = collage.selectPhotoslot(pickedLayer);
                    if (slot != null && (slot.isPhotoLoaded() || slot.isCameraPreview())) {
                        switchMode(GestureMode.ALIGNMENT);
                        return;
                    }
                }
                switchMode(GestureMode.NAVIGATION);
            } else {
                switchMode(GestureMode.NAVIGATION);
            }
        }
    }

    @Override
    public boolean onGesture(AffineMapping gesture) {
        boolean result = applyGesture(gesture);
        renderingManager.draw( mode == GestureMode.ALIGNMENT );
        return result;
    }

    @Override
    public void onRelease(AffineMapping gesture) {
        // The final gesture is applied once more before its result is committed for the current
        // mode.
        applyGesture(gesture);
        switch (mode) {
            case NAVIGATION:
                break;
            case ALIGNMENT:
                collage.stateSaveImageTransform(initialSlot);
                break;
            case PHOTO_SWAPPING:
                // Waits on the collage context's task before the slots change.
                collage.getContext().waitForTask(false);

                renderingManager.getPhotoDraggingPreview().hide();

                if (initialSlot != null) {
                    Scene.Layer target = pickLayer(gesture.x, gesture.y);
                    // Rendering stays locked for the whole slot update and is unlocked after it.
                    renderingManager.lock();
                    Photoslot slot = target != null ? collage.selectPhotoslot(target) : null;

                    if (slot != null) {
                        if (!initialSlot.equals(slot) && initialSlot.isPhotoLoaded()) {
                            if (slot.isPhotoLoaded()) {
                                // swap photos between the two slots
                                String firstFileName = collage.getUserPhotoFileName(initialSlot);
                                String secondFileName = collage.getUserPhotoFileName(slot);
                                initialSlot.swapPhotos(slot);
                                // Three renames through a temporary name exchange the two photo
                                // files; the temporary file is deleted first so the first rename
                                // has a free target.
                                File temp = new File(activity.getFilesDir(), TEMP_FILENAME_TO_SWAP);
                                temp.delete(); // just in case
                                File file1 = new File(activity.getFilesDir(), firstFileName);
                                File file2 = new File(activity.getFilesDir(), secondFileName);
                                file1.renameTo(temp);
                                file2.renameTo(file1);
                                temp.renameTo(file2);

                                collage.stateSaveImageTransform(initialSlot);
                                collage.stateSaveImageTransform(slot);
                            }
                            else {
                                // move photo to empty location
                                collage.stateAddPhotoToPhotoslot(slot, collage.getUserPhotoFileName(initialSlot));
                                initialSlot.swapPhotos(slot);
                                collage.stateSaveImageTransform(slot);
                                collage.stateRemoveUserPhoto(initialSlot);
                                collage.removeImageTransform(initialSlot);
                            }
                        }
                    } else {
                        // dropped outside of any photoslot: remove the photo
                        initialSlot.swapPhotos(null);
                        collage.stateRemoveUserPhoto(initialSlot);
                    }
                    renderingManager.unlock();
                }
                break;
        }
        // Redraws, then resets the mode so the next pointer-down starts fresh.
        renderingManager.draw( mode != GestureMode.NAVIGATION );
        mode = GestureMode.UNDEFINED;
    }

    @Override
    public void onCancel() {
        // Cancelling hides the preview and commits nothing.
        renderingManager.getPhotoDraggingPreview().hide();
        mode = GestureMode.UNDEFINED;
    }
}
