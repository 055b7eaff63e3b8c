/*
 * Finds the first front-facing camera, opens it, and turns its preview to match the display's
 * rotation. It also picks the preview size that best fits a view. openCamera chains
 * findFrontCameraId and setCameraDisplayOrientation. getOptimalPreviewSize stands apart and works
 * on any list of sizes.
 */
package io.vec.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Opening the front camera for the face bubble and fitting its preview to the screen.
 */
@SuppressWarnings("deprecation")
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * Opens the front camera turned to the display's rotation, or returns null when the device
     * has none. Throws RuntimeException when the camera is in use.
     */
    public static Camera openCamera(Context context) {
        // A negative id means no front camera, so Camera.open is never attempted and the caller
        // gets null.
        int cameraId = findFrontCameraId();
        if (cameraId < 0) {
            return null;
        }
        Camera camera = Camera.open(cameraId);
        setCameraDisplayOrientation(context, cameraId, camera);
        return camera;
    }

    /**
     * The id of the first front-facing camera, -1 if there is none.
     */
    public static int findFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids run from 0 to getNumberOfCameras() - 1. One CameraInfo is refilled for each id, and
        // the lowest front-facing id wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns the preview so it shows upright at the display's current rotation (a front camera's
     * preview is also mirrored by the system).
     */
    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0, or any other value, leaves degrees at 0.
        switch (DeviceUtils.getDisplayRotation(context)) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera, add the display rotation and then take the complement to undo
            // the mirroring. E.g. sensor 270 and display 90 give (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // For a back camera, subtract the display rotation; adding 360 keeps the value
            // non-negative. E.g. sensor 90 and display 270 give (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The preview size closest to the target's aspect ratio (within 0.1) and then to its short
     * side; any orientation of the target matches the (landscape) preview sizes. Without a size
     * of that ratio, the one closest in short side. Null for a null list.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        final double aspectTolerance = 0.1;
        // The ratio is long side over short side, so portrait and landscape targets compare alike.
        // Math.max(1, ...) avoids dividing by zero for a zero side. E.g. 1080x1920 gives short
        // side 1080 and ratio about 1.78.
        int targetShort = Math.min(width, height);
        double targetRatio = (double) Math.max(width, height) / Math.max(1, targetShort);

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Each preview size is reduced to long over short in the same way. 1280x720 gives 1.78
            // and passes the tolerance for a 1080x1920 target.
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > aspectTolerance) {
                continue;
            }
            // Strict less-than keeps the earlier size when two sizes tie in short side. E.g. for
            // target 1080, short side 720 gives a difference of 360.
            if (Math.abs(Math.min(size.width, size.height) - targetShort) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(Math.min(size.width, size.height) - targetShort);
            }
        }
        // When nothing fell within the ratio tolerance, minDiff is still MAX_VALUE, so the second
        // pass picks the closest short side regardless of ratio. An empty list still yields null.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(Math.min(size.width, size.height) - targetShort) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(Math.min(size.width, size.height) - targetShort);
                }
            }
        }
        return optimalSize;
    }
}
