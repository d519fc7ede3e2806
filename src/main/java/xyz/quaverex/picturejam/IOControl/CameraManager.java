/*
 * Shows a device camera's live preview inside one collage slot and stores a shot as that slot's
 * photo. On first use, startCamera opens the camera. openCamera sets up an NV21 preview, sizes an
 * ARGB buffer and a bitmap upright for the sensor orientation, and registers a frame callback.
 * showFrame converts each frame and hands it to the slot under the rendering lock. stopCamera and
 * switchCamera close the camera and recycle the frame bitmap. takePicture detaches the callback,
 * and storePicture writes the JPEG and puts the decoded photo into the slot. The listener must be
 * set before startCamera or stopCamera runs, since both call it unchecked.
 */
package xyz.quaverex.picturejam.IOControl;

import Beatmup.AndroidBitmap;
import Beatmup.Bitmap;
import Beatmup.Imaging.PixelFormat;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.LoadPhotoTask;
import xyz.quaverex.picturejam.RenderingManager;
import xyz.quaverex.picturejam.Static;

/**
 * The inline camera. Its live preview is shown inside a collage slot; a taken picture is stored
 * as filesDir/pslot_img_<slot id>.jpg and becomes the slot's photo. Preview frames arrive as NV21
 * in the sensor orientation and are turned upright for the slot.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    /**
     * onCameraPictureTaken receives whether storing succeeded and a one-element list holding the
     * slot that got the picture.
     */
    public interface CameraPreviewListener {
        void onCameraStartPreview();
        void onCameraStopPreview();
        void onCameraPictureTaken(boolean success, List<Photoslot> slots);
    }

    private final Beatmup.Context context;
    private final RenderingManager renderingManager;
    private final Activity activity;
    private CameraPreviewListener listener;

    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * Kept across close and open, so switchCamera can step through the device's cameras; 0 is the
     * first camera.
     */
    private int cameraId = 0;
    /**
     * Sensor rotation in degrees. showFrame turns frames for 90, 180 and 270; any other value
     * copies pixels unrotated.
     */
    private int orientation;
    /**
     * Size of the raw NV21 frame as delivered. The preview size is the same, with width and height
     * swapped when the sensor is at 90 or 270.
     */
    private int sensorWidth, sensorHeight;
    private int previewWidth, previewHeight;
    /**
     * Holds previewWidth*previewHeight ARGB pixels and is reused for every frame, so frames need
     * no new allocation.
     */
    private int[] framePixels;
    private AndroidBitmap frame;
    /**
     * The slot showing the preview. It is null after stopCamera.
     */
    private Photoslot slot;

    public CameraManager(Beatmup.Context context, RenderingManager renderingManager, Activity activity) {
        this.context = context;
        this.renderingManager = renderingManager;
        this.activity = activity;
    }

    public void setCameraPreviewListener(CameraPreviewListener listener) {
        this.listener = listener;
    }

    public boolean canSwitchCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    public boolean isPreviewActive() {
        return camera != null;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Requires camera to be null. The sizes, buffer and bitmap set here must exist before the
     * first frame reaches showFrame, which is why the callback is registered last.
     */
    private void openCamera() {
        camera = Camera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        orientation = info.orientation;

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        // the picture comes rotated or with the rotation in its EXIF
        parameters.setRotation(orientation);
        camera.setParameters(parameters);

        // The preview size is read back from the camera. Example: a 640x480 preview with the
        // sensor at 90 gives previewWidth 480 and previewHeight 640.
        Camera.Size size = camera.getParameters().getPreviewSize();
        sensorWidth = size.width;
        sensorHeight = size.height;
        boolean sideways = orientation == 90 || orientation == 270;
        previewWidth = sideways ? sensorHeight : sensorWidth;
        previewHeight = sideways ? sensorWidth : sensorHeight;
        framePixels = new int[previewWidth * previewHeight];
        frame = AndroidBitmap.createColorBitmap(context, previewWidth, previewHeight);

        // the preview needs a surface to run, though its frames are taken from the callback
        previewTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(previewTexture);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        // showFrame runs once for each preview frame until the callback is removed.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                showFrame(data);
            }
        });
        camera.startPreview();
    }

    /**
     * Removing the callback first keeps showFrame from writing into a frame bitmap that callers
     * recycle right after this.
     */
    private void closeCamera() {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewTexture.release();
    }

    /**
     * Shows the preview in the slot. With the camera already running the preview moves there.
     */
    public void startCamera(Photoslot newSlot) {
        // Only the first call opens the camera. Later calls move the preview: the old slot leaves
        // preview mode and the new slot gets the same frame bitmap.
        if (camera == null) {
            openCamera();
        }
        else if (slot != null && slot.isCameraPreview()) {
            slot.stopCameraPreview();
        }
        slot = newSlot;
        slot.startCameraPreview(frame);
        renderingManager.draw(true);
        listener.onCameraStartPreview();
    }

    public void stopCamera() {
        if (camera == null) {
            return;
        }
        closeCamera();
        if (slot != null && slot.isCameraPreview()) {
            slot.stopCameraPreview();
        }
        slot = null;
        // The bitmap is recycled only after closeCamera detached the callback, so no late frame
        // can write into it.
        Bitmap.recycle(frame);
        frame = null;
        listener.onCameraStopPreview();
    }

    /**
     * Stops only for the slot that actually shows the preview, so an older slot cannot close a
     * newer one's preview.
     */
    public void stopCamera(Photoslot previewSlot) {
        if (previewSlot == slot) {
            stopCamera();
        }
    }

    /**
     * Restarts the preview with the next camera, whose preview size may differ.
     */
    public void switchCamera() {
        // Needs an open camera and a slot. openCamera makes a new frame bitmap for the new size.
        // The modulo wraps around: with two cameras, id 1 goes back to 0.
        closeCamera();
        slot.stopCameraPreview();
        Bitmap.recycle(frame);
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
        slot.startCameraPreview(frame);
        renderingManager.draw(true);
    }

    /**
     * Converts an NV21 frame into the preview bitmap, turned by the sensor orientation.
     */
    private void showFrame(byte[] data) {
        // In NV21 a full Y plane of sensorWidth*sensorHeight bytes is followed by interleaved V,U
        // pairs at half resolution both ways, so each 2x2 block shares one pair. For x=5, y=3 at
        // width 640, the pair starts at uvStart + 640 + 4.
        int uvStart = sensorWidth * sensorHeight;
        for (int y = 0; y < sensorHeight; y++) {
            for (int x = 0; x < sensorWidth; x++) {
                int lum = data[y * sensorWidth + x] & 0xFF;
                int uv = uvStart + (y >> 1) * sensorWidth + (x & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                // Fixed-point YUV to RGB conversion. 359, 88, 183 and 454 over 256 approximate the
                // usual 1.402, 0.344, 0.714 and 1.772 factors, and each channel is clamped to
                // 0..255.
                int r = Math.max(0, Math.min(255, lum + (359 * v >> 8)));
                int g = Math.max(0, Math.min(255, lum - (88 * u + 183 * v >> 8)));
                int b = Math.max(0, Math.min(255, lum + (454 * u >> 8)));
                int index;
                // At 90 degrees, sensor pixel (x, y) lands in row x, column previewWidth-1-y, a
                // clockwise quarter turn. With a 640x480 sensor, (0,0) goes to the top-right
                // corner, row 0 column 479; 270 is the opposite turn and 180 mirrors both axes.
                switch (orientation) {
                    case 90:
                        index = x * previewWidth + (previewWidth - 1 - y);
                        break;
                    case 180:
                        index = (sensorHeight - 1 - y) * previewWidth + (sensorWidth - 1 - x);
                        break;
                    case 270:
                        index = (previewHeight - 1 - x) * previewWidth + y;
                        break;
                    default:
                        index = y * previewWidth + x;
                }
                framePixels[index] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        // The slot is updated under the rendering lock so the collage cannot change while the new
        // frame is handed over.
        frame.getBitmap().setPixels(framePixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
        renderingManager.lock();
        slot.updateCameraPreview(frame);
        renderingManager.unlock();
        // a frame is skipped while another thread changes the collage
        renderingManager.draw(false);
    }

    /**
     * Stores the taken picture as the slot's photo. The camera stays open until the listener
     * closes it.
     */
    public void takePicture(final CameraPreviewListener pictureListener) {
        // Detaching the callback stops showFrame during the shot; the preview is not resumed here.
        camera.setPreviewCallback(null);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // storePicture runs first, and its result is passed to the listener as success.
                pictureListener.onCameraPictureTaken(storePicture(data), Collections.singletonList(slot));
            }
        });
    }

    private boolean storePicture(byte[] data) {
        // The name depends only on the slot id, so a new shot for the same slot overwrites the
        // earlier file.
        File file = new File(activity.getFilesDir(), LoadPhotoTask.PHOTOSLOT_IMAGE + slot.getPhotoslotID() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(data);
            }
            finally {
                stream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The image is sampled for the collage's current slot count. A null result is reported as
        // failure, and the slot keeps its preview.
        AndroidBitmap picture = ImageLoader.decodeSampledBitmapFromFile(context, file.getPath(), Static.getCollage().getPhotoslotCount());
        if (picture == null) {
            return false;
        }
        // The preview leaves the slot before the photo goes in. The photo is inserted as a
        // TripleByte clone with the file's EXIF mapping, and the decoded bitmap is recycled after
        // cloning.
        slot.stopCameraPreview();
        renderingManager.lock();
        slot.insertPhoto(picture.clone(PixelFormat.TripleByte), LoadPhotoTask.getMappingFromExif(file), true);
        renderingManager.unlock();
        Bitmap.recycle(picture);
        return true;
    }
}
