/*
 * Runs a single-screen compass camera. It builds its views in code, opens the first back-facing
 * legacy Camera once CAMERA permission is held, and shows the preview under an overlay that
 * AzimuthSensor callbacks keep updated. A shutter tap copies the latest heading and captures a
 * JPEG. A worker thread then decodes the JPEG, rotates it by the sensor orientation, draws a
 * heading caption in the lower-left corner and saves it to the gallery, after which finishShot
 * restores preview and controls on the UI thread. The flags previewing, surfaceReady and taking
 * gate attachPreview and takePicture, so preview starts only when both camera and surface exist,
 * and only one shot runs at a time.
 */
package cn.obderen.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 单 Activity ：相机预览 + 罗盘传感器 + 拍照后用自绘 Canvas 把方位信息
 * 写进照片底部。
 */
public final class MainActivity extends Activity implements
        SurfaceHolder.Callback, AzimuthSensor.Listener {

    /**
     * Background colour behind the SurfaceView, visible wherever the centred preview does not
     * cover the screen.
     */
    private static final int CAM_BG = 0xFF0F120C;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQ_PERMS = 1001;

    /**
     * Eight sector names in clockwise order starting at north, one per 45 degrees; dirName
     * produces indexes 0 to 7, so the array must keep exactly eight entries.
     */
    private static final String[] DIR_NAMES = {
            "正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北"
    };

    // ---- UI ----
    private SurfaceView surfaceView;
    private OverlayView overlay;
    private ShutterButton shutter;
    private TextView hintText;

    // ---- 相机 ----
    private Camera camera;
    private int cameraId = -1;
    /**
     * The default is replaced by CameraInfo.orientation in openCamera; processAndSave reads this
     * field on the save thread to turn the photo upright.
     */
    private int cameraOrientation = 90;   // 相机传感器方向，用于摆正预览和照片
    /**
     * Cleared by releaseCamera, surfaceDestroyed, surfaceChanged and a failed restart;
     * attachPreview does nothing while it is true, so startPreview is not called twice.
     */
    private boolean previewing = false;   // startPreview 是否已成功
    /**
     * Set in takePicture and cleared in finishShot or when the capture call throws; releaseCamera
     * clears it when the JPEG has not arrived yet, else leaves the shutter off until the save ends.
     */
    private boolean taking = false;       // 拍照进行锁（防双击）
    /** True from the capture call until its JPEG arrives; a released camera never delivers it. */
    private boolean awaitingJpeg = false;
    private boolean surfaceReady = false; // Surface 是否已就绪

    // ---- 传感器 ----
    private AzimuthSensor sensor;
    /**
     * Latest heading and its validity from onAzimuth; takePicture copies both at tap time, and
     * hasAzimuth also decides whether onStatus may show sensor text.
     */
    private float currentAzimuth = 0f;
    private boolean hasAzimuth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮 + 黑色状态栏/导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window w = getWindow();
        w.setStatusBarColor(0xFF000000);
        w.setNavigationBarColor(0xFF000000);

        // Converts the dp sizes below to pixels, e.g. at density 3 the 78 dp shutter becomes 234
        // px and its 50 dp bottom margin 150 px.
        final float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(CAM_BG);

        // ① 相机预览
        surfaceView = new SurfaceView(this);
        // Both surface callbacks end in attachPreview, so preview starts whichever comes last: the
        // surface being created or openCamera finishing.
        surfaceView.getHolder().addCallback(this);
        root.addView(surfaceView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // ② 取景框 + 罗盘 OSD（覆盖在预览之上）
        overlay = new OverlayView(this);
        // Added after the SurfaceView so it draws on top of the preview.
        root.addView(overlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // ③ 底部快门按钮
        int btn = (int) (78 * density);
        shutter = new ShutterButton(this);
        shutter.setContentDescription("拍照");
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                btn, btn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        blp.bottomMargin = (int) (50 * density);
        root.addView(shutter, blp);
        // takePicture itself ignores taps while preview is not running or a shot is still in
        // flight.
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // ④ 底部提示
        hintText = new TextView(this);
        hintText.setText("照片底部自动写入方位角与八方位 · 保存到相册 Pictures/ObdeRen");
        hintText.setTextColor(0xCCFFFFFF);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        hintText.setGravity(Gravity.CENTER);
        hintText.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hlp.bottomMargin = (int) (16 * density);
        root.addView(hintText, hlp);

        setContentView(root);

        // Only constructed here; listening begins in onResume and stops in onPause.
        sensor = new AzimuthSensor(this, this);

        // 申请权限（相机 + 旧系统写存储）
        String[] perms = missingPermissions();
        // When permissions are missing, the camera is opened from onRequestPermissionsResult; when
        // they are already held, onResume opens it.
        if (perms.length > 0) {
            overlay.setMessage("需要相机权限才能拍照，请在弹窗中点击「允许」");
            requestPermissions(perms, REQ_PERMS);
        }
    }

    /** 计算当前尚缺失的运行时权限。 */
    private String[] missingPermissions() {
        // On API 28 and lower both permissions may be requested, on newer releases only CAMERA; an
        // empty result tells onCreate to skip the request.
        ArrayList<String> needed = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA);
        }
        // Android 9 及以下写 Pictures 目录需要存储权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return needed.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMS) return;

        // CAMERA is re-checked rather than reading grantResults, so the outcome does not depend on
        // the storage permission in the same request; without storage access saveJpeg later writes
        // to the app's own folder.
        boolean cameraOk = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (cameraOk) {
            overlay.setMessage(""); // 权限到手，清除提示
            openCamera();
        } else {
            overlay.setMessage(
                    "未获得相机权限：请到「系统设置 → 应用 → 观居方位相机 → 权限」"
                            + "中允许使用相机，然后返回本页");
        }
    }

    // =====================================================
    // 生命周期
    // =====================================================

    @Override
    protected void onResume() {
        super.onResume();
        if (sensor == null) sensor = new AzimuthSensor(this, this);
        // Restarts heading updates after each pause, since onPause stops them.
        sensor.start();
        // 已有权限则(重新)打开相机；Surface 未就绪时预览会等 surfaceCreated 再启动
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && camera == null) {
            // The camera == null test stops a resume from opening the device twice; if the surface
            // is not ready yet, openCamera configures the camera and attachPreview waits for
            // surfaceCreated.
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor is stopped and the camera released on every pause, so onResume must rebuild
        // both; releaseCamera also clears previewing so preview can start again later.
        if (sensor != null) sensor.stop();
        // 释放相机，让其他应用可用
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensor != null) sensor.stop();
    }

    // =====================================================
    // 相机
    // =====================================================

    /** 找后置摄像头 id；没有后置时用 0 号，完全没有摄像头返回 -1。 */
    private int findBackCameraId() {
        // Returns the first back-facing index, e.g. with a front camera at 0 and a back one at 1
        // it returns 1; with only a front camera it returns 0; with none it returns -1, which
        // openCamera reports as no camera.
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        // 退化：没有后置摄像头就用 0 号
        return n > 0 ? 0 : -1;
    }

    /** 打开相机并配置尺寸、对焦、方向、预览位置。 */
    private void openCamera() {
        // Already open: only try to attach preview, so calls from both onResume and the permission
        // result do not open the device twice.
        if (camera != null) {
            attachPreview();
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;

        try {
            int camId = findBackCameraId();
            if (camId < 0) {
                overlay.setMessage("这台设备没有可用摄像头");
                return;
            }
            // If Camera.open or any later step throws, the catch below releases whatever was
            // opened and shows the exception text or a fallback hint.
            camera = Camera.open(camId);
            cameraId = camId;

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, info);
            // The same angle drives the preview rotation here and the photo rotation in
            // processAndSave.
            cameraOrientation = info.orientation;

            Camera.Parameters p = camera.getParameters();

            // 预览尺寸 + 拍照分辨率
            Camera.Size previewSize = choosePreviewSize(p.getSupportedPreviewSizes());
            // A null size means the list was empty; the driver default is kept and layoutPreview
            // is skipped, so the SurfaceView keeps its full-screen params.
            if (previewSize != null) {
                p.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = choosePictureSize(p.getSupportedPictureSizes());
            if (pictureSize != null) {
                p.setPictureSize(pictureSize.width, pictureSize.height);
            }

            // 对焦：优先连续拍照模式（持续自动对焦）
            List<String> focusModes = p.getSupportedFocusModes();
            // Prefers continuous-picture focus, then plain auto; if neither is listed, the focus
            // mode is left unchanged.
            if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // All chosen parameters are applied in one call; a rejected combination throws into
            // the catch below.
            camera.setParameters(p);
            // Rotates the on-screen preview by the sensor's mounting angle read above.
            camera.setDisplayOrientation(cameraOrientation);

            if (previewSize != null) {
                layoutPreview(previewSize);
            }

            attachPreview();
            overlay.setMessage(""); // 打开成功，清除任何残留提示
        } catch (Exception e) {
            // releaseCamera sets camera back to null, so the next onResume tries a fresh open.
            releaseCamera();
            overlay.setMessage("无法打开摄像头："
                    + (e.getMessage() == null ? "可能被其他应用占用，请关闭后重试" : e.getMessage()));
        }
    }

    /** 选预览尺寸：宽高都不超过 1920 的最大项，避免超高分辨率卡顿。 */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Picks the largest area whose sides are both at most 1920, e.g. from 3840x2160, 1920x1080
        // and 1280x720 it returns 1920x1080; if every entry exceeds 1920, the first listed size is
        // used.
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (s.width <= 1920 && s.height <= 1920) {
                if (best == null || (long) s.width * s.height
                        > (long) best.width * best.height) {
                    best = s;
                }
            }
        }
        // 兜底：都超过 1920 时取列表第一项
        return best != null ? best : sizes.get(0);
    }

    /** 选拍照尺寸：长边最接近 1600 的项。 */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        // Compares the long side against 1600, e.g. 4000x3000 gives delta 2400, 1600x1200 gives 0
        // and 1280x720 gives 320, so 1600x1200 wins; the strict less-than keeps the earlier entry
        // on a tie.
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        long bestDelta = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            long delta = Math.abs(Math.max(s.width, s.height) - 1600L);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = s;
            }
        }
        return best;
    }

    /**
     * 按预览尺寸 + 屏幕宽高给 SurfaceView 套正确的 FrameLayout.LayoutParams，
     * 实现「居中等比缩放 → 填满可用空间」。
     *
     * Camera 预览尺寸总是按“横向尺寸”给（比如 1920×1080），
     * 这里取长边/短边求比例。
     */
    private void layoutPreview(Camera.Size previewSize) {
        // Uses the display size rather than the surface's own measured size.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;

        float pw = Math.max(previewSize.width, previewSize.height);
        float ph = Math.min(previewSize.width, previewSize.height);
        // Guards the division below against a zero dimension.
        if (ph <= 0) return;
        float ratio = pw / ph;

        int targetW, targetH;
        // 屏幕更窄（竖屏）→ 以高度为准按比例算宽
        if ((float) screenH / screenW > ratio) {
            // Taller screen: fill the height and overflow the width, e.g. a 1080x1920 screen
            // (1.78) with 1440x1080 preview (1.33) gives 1440x1920.
            targetH = screenH;
            targetW = Math.round(screenH / ratio);
        } else {
            targetW = screenW;
            // Otherwise fill the width, e.g. 2400x1080 preview (2.22) on that screen gives
            // 1080x2400, taller than the screen.
            targetH = Math.round(screenW * ratio);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                targetW, targetH, Gravity.CENTER);
        // Gravity.CENTER makes an oversized surface overhang equally on both sides, so the parent
        // crops the edges instead of stretching the image.
        surfaceView.setLayoutParams(lp);
    }

    /** 把相机预览与 Surface 关联并启动。 */
    private void attachPreview() {
        // Returns quietly until the camera is open, the surface is ready and preview is not
        // already running; whichever of these arrives last triggers the real start.
        if (camera == null || previewing || !surfaceReady) return;
        SurfaceHolder h = surfaceView.getHolder();
        if (h == null || h.getSurface() == null || !h.getSurface().isValid()) return;
        try {
            // The display must be bound before startPreview; previewing is set only after both
            // calls succeed.
            camera.setPreviewDisplay(h);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            previewing = false;
            overlay.setMessage("预览启动失败："
                    + (e.getMessage() == null ? "请返回重试" : e.getMessage()));
        }
    }

    /**
     * stopPreview and release each sit in their own try, so a failure in one still releases the
     * device and nulls the field.
     */
    private void releaseCamera() {
        if (camera != null) {
            previewing = false;
            try { camera.stopPreview(); } catch (Exception ignored) { }
            try { camera.release(); } catch (Exception ignored) { }
            camera = null;
            // A released camera never delivers the pending JPEG, so the shot ends here.
            if (awaitingJpeg) { awaitingJpeg = false; taking = false; }
        }
        // The null check covers calls that come before onCreate has built the shutter.
        if (shutter != null && !taking) shutter.setEnabled(true);
    }

    // --- SurfaceHolder.Callback ---

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers the case where the camera opened before the surface existed.
        surfaceReady = true;
        attachPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        // A size or format change can arrive while preview runs; stopping it and clearing
        // previewing lets attachPreview rebind to the changed surface.
        if (camera != null && previewing) {
            // 格式/尺寸变化时停了预览再启
            try {
                camera.stopPreview();
                previewing = false;
            } catch (Exception ignored) { }
        }
        attachPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Keeps the camera open but stops preview, because the surface behind it is gone; the next
        // surfaceCreated restarts it.
        surfaceReady = false;
        if (camera != null && previewing) {
            try { camera.stopPreview(); } catch (Exception ignored) { }
            previewing = false;
        }
    }

    // =====================================================
    // 罗盘回调
    // =====================================================

    @Override
    public void onAzimuth(float degrees, boolean valid) {
        // The degrees are stored even when valid is false; validity decides how the overlay and
        // the photo caption use them.
        currentAzimuth = degrees;
        hasAzimuth = valid;
        if (overlay != null) {
            overlay.setAzimuth(degrees, valid);
        }
    }

    @Override
    public void onStatus(String message) {
        // Only status text containing the substring 未检测 is shown, and only while no valid heading
        // has arrived, so other status messages never reach the overlay.
        if (overlay != null && message != null && !hasAzimuth && message.contains("未检测")) {
            overlay.setMessage(message);
        }
    }

    // =====================================================
    // 拍照 → 自绘方位水印 → 保存
    // =====================================================

    /** 八方位文字。 */
    private static String dirName(float az) {
        // Normalises to 0..360, shifts by half a sector and divides by 45, e.g. 350° gives
        // floor(372.5/45) = 8, which wraps to 0 (正北), and 100° gives floor(122.5/45) = 2 (正东).
        int idx = (int) Math.floor((((az % 360) + 360) % 360 + 22.5f) / 45f) % 8;
        return DIR_NAMES[idx];
    }

    private void takePicture() {
        // Locks before the async capture, so a second tap during the shot returns here.
        if (camera == null || !previewing || taking) return;
        taking = true;
        shutter.setEnabled(false);
        overlay.setNotice("");

        // 快照当前方位，回调可能稍晚于用户松手
        final float azSnapshot = currentAzimuth;
        // Heading values are copied at tap time, so the caption matches the moment of the press
        // rather than a later sensor update.
        final boolean validSnapshot = hasAzimuth;
        final String dirSnapshot = dirName(azSnapshot);

        try {
            awaitingJpeg = true;
            // Only a JPEG callback is passed; decoding and saving happen on a new thread so the
            // bitmap work stays off the callback's thread.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera cam) {
                    awaitingJpeg = false;
                    // 在后台线程处理并保存照片
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = null;
                            boolean ok = false;
                            try {
                                // On success result carries the message returned by saveJpeg,
                                // which finishShot shows as a toast.
                                result = processAndSave(
                                        data, azSnapshot, validSnapshot, dirSnapshot);
                                ok = true;
                            } catch (Exception e) {
                                ok = false;
                                result = "保存失败："
                                        + (e.getMessage() == null ? "未知错误" : e.getMessage());
                            }
                            final String msg = result;
                            final boolean success = ok;
                            // Controls and overlay are only touched back on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishShot(success, msg, azSnapshot, validSnapshot, dirSnapshot);
                                }
                            });
                        }
                    }, "obderen-save").start();
                }
            });
        } catch (Exception e) {
            // The capture call failed, so the lock is undone here because finishShot will not run.
            awaitingJpeg = false;
            taking = false;
            shutter.setEnabled(true);
            overlay.setMessage("拍照失败：" + (e.getMessage() == null ? "请重试" : e.getMessage()));
        }
    }

    /** 拍照保存流程收尾：恢复预览、提示、横幅。 */
    private void finishShot(boolean ok, String msg, float az, boolean valid, String dirName) {
        // When the activity is finishing, nothing below runs.
        if (isFinishing()) return;
        taking = false;
        shutter.setEnabled(true);
        if (camera != null) {
            try {
                // The legacy Camera API leaves preview stopped after a capture, so it is restarted
                // here before the shutter is usable again.
                camera.startPreview();
                previewing = true;
            } catch (Exception ignored) {
                previewing = false;
            }
        }
        if (ok) {
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            // The caption text mirrors the photo: with no valid heading, the photo carries no
            // angle either.
            String info = valid
                    ? String.format(java.util.Locale.US, "已保存 · 方位角 %.1f° %s", az, dirName)
                    : "已保存（未取得方向读数，照片未写角度）";
            overlay.setNotice(info);
            overlay.setMessage("");
        } else {
            overlay.setMessage(msg);
        }
    }

    /**
     * 核心：解码拍得的 JPEG → 按传感器方向摆正 → 用 Canvas 在底部写“水印”
     * （方位角、八方位、时间、牌子）→ 写成 JPEG 保存，并按 Android 10+/旧版用对应 API。
     */
    private String processAndSave(byte[] jpeg, float az, boolean valid, String dirName)
            throws IOException {
        // A null result means the bytes are not a decodable image; the IOException becomes the
        // failure message in takePicture.
        Bitmap original = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (original == null) {
            throw new IOException("照片解码失败");
        }

        // 摆正方向：抵消传感器旋转角
        int rot = ((cameraOrientation % 360) + 360) % 360;
        Bitmap upright = original;
        // rot is normalised to 0..359, e.g. -90 would become 270; at 0 the decoded bitmap is used
        // as is.
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            // The true flag asks for filtered sampling while rotating.
            upright = Bitmap.createBitmap(original, 0, 0,
                    original.getWidth(), original.getHeight(), m, true);
            // The unrotated bitmap is freed as soon as a separate rotated copy exists, to limit
            // peak memory on large photos.
            if (upright != original) {
                original.recycle();
            }
        }

        // 复制成可写 Bitmap（createBitmap 多半不可变）
        Bitmap src;
        try {
            // Canvas needs a mutable bitmap; the finally frees the rotated intermediate even if
            // the copy throws.
            src = upright.copy(Bitmap.Config.ARGB_8888, true);
        } finally {
            if (upright != original) {
                upright.recycle();
            }
        }
        if (src == null) {
            throw new IOException("照片处理失败");
        }

        try {
            // src is recycled after saving whether the save succeeds or throws.
            Canvas canvas = new Canvas(src);
            drawWatermark(canvas, src.getWidth(), src.getHeight(), az, valid, dirName);
            return saveJpeg(src);
        } finally {
            src.recycle();
        }
    }

    /**
     * 在照片左下角画一块半透明深色底、白字的“信息水印”。
     *
     * 比例随照片分辨率缩放。
     */
    private void drawWatermark(Canvas canvas, int w, int h, float az, boolean valid, String dirName) {
        // Scales with the short side, e.g. a 3000x4000 photo gives 3.33 and a 44-unit main line of
        // about 147 px; below 288 px short side the floor of 0.32 applies.
        float scale = Math.max(0.32f, Math.min(w, h) / 900f);

        float line1 = 44 * scale;
        float line2 = 24 * scale;
        float padding = 20 * scale;
        float margin = 16 * scale;
        float gap = 8 * scale;
        float barW = 5 * scale;
        float innerPad = 10 * scale;

        // 两行文字
        String l1, l2;
        if (valid) {
            l1 = String.format(java.util.Locale.US, "方位角 %.1f° %s", az, dirName);
        } else {
            l1 = "观居方位相机";
        }
        // Uses the device's default time zone, as does the file name stamp in saveJpeg.
        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                .format(new java.util.Date());
        l2 = "观居方位相机 · " + time;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);

        // 先测宽用于面板
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Widths are measured with the same typeface and size used for drawing, so the panel fits
        // the wider line.
        p.setTextSize(line1);
        float tw1 = p.measureText(l1);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(line2);
        float tw2 = p.measureText(l2);
        float textW = Math.max(tw1, tw2);

        // 面板外边距取副行字号，上下内边距为 margin
        float panelW = Math.min(w - 2 * line2, textW + 2 * padding + barW + innerPad);
        // Width is capped at w - 2*line2, keeping a line2-wide margin on each side; height holds
        // both lines, the gap and margin above and below.
        float panelH = line1 + gap + line2 + 2 * margin;
        // Left and bottom offsets both equal line2, anchoring the panel to the lower-left corner.
        float left = line2;
        float top = h - panelH - line2;

        // 半透明深色圆角板
        p.setColor(0xA612160E);
        RectF rect = new RectF(left, top, left + panelW, top + panelH);
        canvas.drawRoundRect(rect, 14 * scale, 14 * scale, p);

        // 金色强调条
        p.setColor(0xFFE2C48A);
        // The bar is inset 12*scale from the panel's top and bottom edges.
        RectF bar = new RectF(left + innerPad, top + 12 * scale,
                left + innerPad + barW, top + panelH - 12 * scale);
        canvas.drawRoundRect(bar, barW / 2f, barW / 2f, p);

        // Text starts one innerPad after the bar, so the panel width formula above reserves bar,
        // both paddings and the text.
        float tx = left + innerPad + barW + innerPad;
        float ty1 = top + margin;

        // 主行（方位角）：白色粗体
        p.setColor(0xFFFFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(line1);
        // Ascent is negative, so subtracting it puts the glyph tops at ty1 instead of the
        // baseline.
        canvas.drawText(l1, tx, ty1 - p.getFontMetrics().ascent, p);

        // 副行（时间 + 牌子）：半透明白色
        p.setColor(0xDCFFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(line2);
        // The second line's top sits one line1 plus gap below the first line's top.
        canvas.drawText(l2, tx, ty1 + line1 + gap - p.getFontMetrics().ascent, p);
    }

    /** 保存 JPEG 到系统相册，返回用户可见路径提示。 */
    private String saveJpeg(Bitmap bmp) throws IOException {
        // The name carries second resolution; two shots within the same second get the same name.
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(new java.util.Date());
        String fileName = "obderen-" + stamp + ".jpg";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+：MediaStore，无需存储权限
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/ObdeRen");
            // IS_PENDING = 1 keeps the new row hidden from other apps until it is cleared after
            // writing.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("无法创建相册文件");
            OutputStream os = null;
            try {
                os = getContentResolver().openOutputStream(uri);
                if (os == null) throw new IOException("无法写入相册");
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) {
                    throw new IOException("照片压缩失败");
                }
                os.flush();
            } catch (IOException e) {
                // A failed write deletes the pending row, so no empty entry is left in the
                // gallery.
                try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) { }
                throw e;
            } finally {
                if (os != null) try { os.close(); } catch (IOException ignored) { }
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the finished image.
            getContentResolver().update(uri, values, null, null);
            return "已保存到相册 Pictures/ObdeRen/" + fileName;
        }

        // Android 9 及以下：有存储权限写公共 Pictures 并扫描，否则写应用自己的目录
        boolean legacyGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        File dir;
        // With storage permission, files go to the shared Pictures/ObdeRen folder; otherwise to the
        // app-specific Pictures folder, or internal files when external storage is unavailable.
        if (legacyGranted) {
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "ObdeRen");
        } else {
            File base = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (base == null) base = getFilesDir();
            dir = new File(base, "ObdeRen");
        }
        // mkdirs runs only when the folder is missing; a false result then means it could not be
        // created.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建保存目录");
        }
        File out = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates any existing file of the same name.
            fos = new FileOutputStream(out);
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)) {
                throw new IOException("照片压缩失败");
            }
            fos.flush();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException ignored) { }
        }
        if (legacyGranted) {
            try {
                // Only the shared folder is scanned, so the photo shows in the gallery; a scan
                // failure is ignored because the file is already written.
                MediaScannerConnection.scanFile(this,
                        new String[]{ out.getAbsolutePath() },
                        new String[]{"image/jpeg"}, null);
            } catch (Exception ignored) { }
            return "已保存到相册 Pictures/ObdeRen/" + fileName;
        }
        // For the app-specific folder, the full absolute path is returned instead of the gallery
        // hint.
        return "已保存到 " + out.getAbsolutePath();
    }
}
