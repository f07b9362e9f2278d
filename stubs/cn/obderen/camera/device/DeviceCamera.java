/*
 * Stand-in for the device's camera hardware (a Robolectric shadow of android.hardware.Camera).
 * Robolectric's own camera shadow hands an empty JPEG to takePicture's callbacks; this one stops
 * the preview as a real capture does and, as hardware does, later on the caller's looper hands the
 * JPEG callback the bytes in photo, the picture that the lens would have taken, unless the camera
 * was released first.
 */
package cn.obderen.camera.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /** What the sensor sees: the JPEG handed to the next capture. */
    public static byte[] photo = new byte[0];

    @RealObject private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) shutter.onShutter();
        final byte[] bytes = photo;
        if (jpeg != null) new Handler(Looper.myLooper()).post(() -> {
            if (!isReleased()) jpeg.onPictureTaken(bytes, camera);
        });
    }
}
