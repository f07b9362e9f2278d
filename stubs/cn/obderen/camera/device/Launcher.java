/*
 * Stand-in for the Android device that hosts the app: starts MainActivity under Robolectric as a
 * device does and plays its user's part (mvn -Pstart test, options in README.md). It answers the
 * permission dialog (-Dgrant), fits a back camera (-Dcameras), sensors (-Dsensor) with readings
 * (-Drotation, -Daccel, -Dmag), taps the shutter with a picture (-Dphoto), pauses and resumes the
 * app, and prints what a person would see; the screen goes to -Dscreen (target/screen.png).
 */
package cn.obderen.camera.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.obderen.camera.MainActivity;
import cn.obderen.camera.ShutterButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        if (!"0".equals(System.getProperty("cameras"))) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        String kind = System.getProperty("sensor", "rotation");
        if (kind.equals("rotation")) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        } else if (kind.equals("accelmag")) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        String photo = System.getProperty("photo");
        if (photo != null) DeviceCamera.photo = Files.readAllBytes(new File(photo).toPath());

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean grant = !"false".equals(System.getProperty("grant"));
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Records the grant in the shadow application, which on a device the system does
            // itself when the person accepts.
            if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, results);
        }
        sense(sensors, Sensor.TYPE_ROTATION_VECTOR, "rotation");
        sense(sensors, Sensor.TYPE_ACCELEROMETER, "accel");
        sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, "mag");

        if (photo != null) {
            tap(find(activity.getWindow().getDecorView(), ShutterButton.class));
            finishSaving();
        }
        controller.pause().resume();
        idle();

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        File gallery = new File(System.getProperty("gallery", "target/gallery"));
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(gallery.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("gallery: " + f));
        } catch (java.io.IOException none) {
            System.out.println("gallery: empty");
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        System.out.println("preview running: " + (camera != null && shadowOf(camera).isPreviewing()));
        System.out.println("screen: " + screenshot(activity));
    }

    /** A finger pressing and lifting on the shutter. */
    public static void tap(ShutterButton shutter) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time, so this press lasts zero milliseconds, unlike a finger,
        // which lifts some time after it presses.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Delivers the camera's JPEG, waits for the app's save thread, then runs what it handed back. */
    public static void finishSaving() throws InterruptedException {
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("obderen-save")) t.join();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one event with the comma-separated values of -Dname to the sensor's listeners. */
    private static void sense(SensorManager sensors, int type, String name) {
        Sensor sensor = sensors.getDefaultSensor(type);
        String values = System.getProperty(name);
        if (sensor == null || values == null) return;
        String[] parts = values.split(",");
        float[] v = new float[parts.length];
        for (int i = 0; i < v.length; i++) v[i] = Float.parseFloat(parts[i].trim());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(v).build());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screen", "target/screen.png"));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
