/*
 * Stand-in for the device's window compositor (a Robolectric shadow of android.view.SurfaceView).
 * Robolectric's holder has no Surface and never calls its callbacks; this one holds a valid
 * Surface (an ImageReader's buffer queue, where preview frames would go) and, once the view is
 * attached to a window and laid out, tells its callbacks that the surface was created and sized,
 * as a device window does.
 */
package cn.obderen.camera.device;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    static {
        // Robolectric never takes the window down, so nothing releases the surfaces; this stops
        // CloseGuard from reporting each one as leaked when it is collected.
        CloseGuard.setEnabled(false);
    }

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        view.post(() -> {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        });
    }

    private static final class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).getSurface();
            }
            return surface;
        }
    }
}
