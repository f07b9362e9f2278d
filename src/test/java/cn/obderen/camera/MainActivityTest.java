package cn.obderen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.obderen.camera.device.DeviceCamera;
import cn.obderen.camera.device.GalleryProvider;
import cn.obderen.camera.device.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder for each test, so file counts in one test never see photos saved by another.
     */
    @Rule public TemporaryFolder gallery = new TemporaryFolder();

    private SensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void device() {
        // Must be set before setupContentProvider, because GalleryProvider.onCreate reads this
        // property once to fix its root.
        System.setProperty("gallery", gallery.getRoot().getPath());
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        // Every test starts with a back camera at id 0 with sensor orientation 90; tests replace
        // it (as at 106) or remove it (as at 127).
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        // Sensors are absent until addSensor puts them in this shadow manager, so a test without
        // addSensor runs on a device with no orientation sensor.
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void launchShowsPreviewOverlayShutterAndHint() {
        launch(true);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // The expected child order is preview surface, then overlay, then shutter, then hint text;
        // moving a view in the layout breaks these index lookups.
        assertTrue(root.getChildAt(0) instanceof SurfaceView);
        assertTrue(root.getChildAt(1) instanceof OverlayView);
        assertTrue(root.getChildAt(2) instanceof ShutterButton);
        assertEquals("拍照", root.getChildAt(2).getContentDescription());
        assertTrue(((TextView) root.getChildAt(3)).getText().toString()
                .endsWith("保存到相册 Pictures/ObdeRen"));
        // Passes only if the activity set FLAG_KEEP_SCREEN_ON on its window.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cameraPermissionIsAskedForAndItsAnswerApplied() {
        // Without a sensor, the missing-sensor status would replace the permission prompt (see
        // 168), so one is fitted here to make the prompt visible.
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        launch(false);
        assertTrue(this.<String>overlay("message").startsWith("需要相机权限"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA),
                Arrays.asList(request.requestedPermissions));

        answer(request, PackageManager.PERMISSION_DENIED);
        assertTrue(this.<String>overlay("message").startsWith("未获得相机权限"));
        assertNull(camera());

        // The shadow must hold the grant as well as receive the answer, just as the system records
        // a grant before it calls back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(request, PackageManager.PERMISSION_GRANTED);
        // An empty message shows that the earlier denial text is cleared once the camera opens.
        assertEquals("", overlay("message"));
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void backCameraOpensWithChosenSizesAndPreviewWaitsForSurface() {
        // Replaces the default id 0 with a front camera, so the back camera sits at id 1 and 112
        // checks that the facing, not the id, picks the camera.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters p = camera().getParameters();
        // Robolectric's camera lists previews 320x240, 640x480 and pictures up to 800x600.
        assertEquals("640x480", p.get("preview-size"));
        // The largest picture size on offer is the one expected.
        assertEquals("800x600", p.get("picture-size"));
        // The back camera's orientation of 90, on a display at rotation 0, gives a display
        // orientation of 90.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertFalse(shadowOf(camera()).isPreviewing());

        controller.visible();
        // The surface callbacks are posted on attach, so the looper must run before the preview
        // can start.
        idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void deviceWithoutCameraSaysSo() {
        ShadowCamera.clearCameraInfo();
        launch(true);
        assertEquals("这台设备没有可用摄像头", overlay("message"));
        assertNull(camera());
    }

    @Test
    public void rotationVectorGivesTheDirectionOfThePhonesTopOrCamera() {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        launch(true);
        sense(Sensor.TYPE_ROTATION_VECTOR, 0, 0, -0.7071f, 0.7071f); // flat, top to the east
        assertEquals(90f, overlay("azimuth"), 0.1f);
        assertTrue(overlay("hasAzimuth"));

        // After the pause, the listener is registered again on resume, so the next reading still
        // reaches the activity.
        controller.pause().resume();
        sense(Sensor.TYPE_ROTATION_VECTOR, 0.5f, -0.5f, -0.5f, 0.5f); // upright, camera to east
        assertEquals(90f, overlay("azimuth"), 0.1f);
    }

    @Test
    public void headingFilterTakesTheShortArcAcrossNorth() {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        launch(true);
        heading(350);
        heading(10);
        // 350 then 10 gives 355.6: the heading moved 5.6 of the 20 degrees across north. Taking
        // the long way round would move it down from 350 toward 10.
        assertEquals(355.6f, overlay("azimuth"), 0.1f);
    }

    @Test
    public void accelerometerAndMagnetometerTogetherGiveTheHeading() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        launch(true);
        // Gravity alone, with the phone flat; a heading also needs the magnetometer, so 161
        // expects none yet.
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        assertFalse(overlay("hasAzimuth"));
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, -30, -40); // north lies behind the phone's top
        assertEquals(180f, overlay("azimuth"), 0.1f);
    }

    @Test
    public void missingSensorIsReported() {
        launch(false); // the status replaces the permission prompt while the dialog is up
        assertEquals("未检测到方向传感器：此设备无法测量方位角", overlay("message"));
        // With no sensor, the activity registers no listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void shutterSavesOneUprightWatermarkedPhotoToTheGallery() throws Exception {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        launch(true);
        sense(Sensor.TYPE_ROTATION_VECTOR, 0, 0, -0.7071f, 0.7071f);
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.RED);
        // The left half stays red and the right half (x 200 to 400) turns blue, so the saved photo
        // shows which way it was rotated.
        canvas.clipRect(200, 0, 400, 300);
        canvas.drawColor(Color.BLUE);
        // The stub camera posts these bytes to the JPEG callback after takePicture.
        DeviceCamera.photo = jpeg(shot);

        tap();
        tap(); // while the first shot is saved
        // Delivers the JPEG, joins the save thread, then runs the result it posted to the main
        // thread; the asserts below depend on all three steps.
        Launcher.finishSaving();

        File[] saved = new File(gallery.getRoot(), "Pictures/ObdeRen").listFiles();
        // Only one file, so the second tap during the save must not start another capture.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("obderen-\\d{8}-\\d{6}\\.jpg"));
        assertEquals("已保存到相册 Pictures/ObdeRen/" + saved[0].getName(),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已保存 · 方位角 90.0° 正东", overlay("notice"));
        // The stub camera stops the preview on capture, so this shows the activity restarted it
        // after saving.
        assertTrue(shadowOf(camera()).isPreviewing());

        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // 400x300 from the sensor becomes 300x400 after the 90-degree turn from the back camera's
        // orientation.
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        assertColour(Color.RED, photo.getPixel(150, 20)); // the left of the sensor is the top
        assertColour(Color.BLUE, photo.getPixel(150, 300));
        assertColour(Color.rgb(12, 14, 98), photo.getPixel(10, 380)); // caption panel
    }

    @Test
    public void shotWithoutHeadingOrImageSaysSo() throws Exception {
        // No sensor is fitted, so the photo is saved with no heading and the notice says so.
        launch(true);
        DeviceCamera.photo = jpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        tap();
        Launcher.finishSaving();
        assertEquals("已保存（未取得方向读数，照片未写角度）", overlay("notice"));

        // Bytes that are not an image make decoding fail.
        DeviceCamera.photo = "not a picture".getBytes();
        tap();
        Launcher.finishSaving();
        assertEquals("保存失败：照片解码失败", overlay("message"));
        // Still one toast, from the first shot only, so a failed save shows no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseReleasesCameraAndSensorAndResumeRestoresThem() throws Exception {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        launch(true);
        Camera first = camera();
        DeviceCamera.photo = jpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The JPEG callback is posted but not yet run; pausing releases the camera, and the stub
        // drops the callback for a released camera.
        tap(); // paused before the JPEG arrives
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // A new shot after resume must work, so the capture lost at pause cannot leave the shutter
        // stuck.
        tap();
        Launcher.finishSaving();
        // One toast, for the second shot only, because the first never arrived.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void launch(boolean granted) {
        // The grant must exist before the activity is built, because the permission is checked
        // during setup.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA);
        }
        // setup() runs create, start, resume and visible, and idle() then runs the posted surface
        // callbacks so the preview can start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Gives every requested permission the same result and calls the activity directly, as the
        // system would after the dialog.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, results);
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    private Camera camera() {
        // Null while no camera is open, for example after a pause or on a device without a camera.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private <T> T overlay(String field) {
        // The type T is inferred from the call site, so asking for a field with the wrong type
        // fails there with a ClassCastException.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "overlay"), field);
    }

    private void addSensor(int type) {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }

    private void sense(int type, float... values) {
        // Goes only to listeners registered now, so a reading sent while the activity is paused
        // never reaches it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
    }

    /** A phone lying flat with its top towards the given heading. */
    private void heading(double degrees) {
        // Builds a rotation about the vertical axis: heading(90) gives z = -0.7071, w = 0.7071,
        // the reading also used at 137.
        double half = Math.toRadians(degrees) / 2;
        sense(Sensor.TYPE_ROTATION_VECTOR, 0, 0, (float) -Math.sin(half), (float) Math.cos(half));
    }

    private void tap() {
        // Sends real down and up touches instead of calling performClick, so ShutterButton's own
        // touch and enabled handling run.
        Launcher.tap(ReflectionHelpers.getField(activity, "shutter"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, which is why assertColour allows some error.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void assertColour(int expected, int actual) {
        // Allows up to 40 in each colour channel for JPEG artefacts, and never checks alpha.
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }
}
