/*
 * Turns device motion sensors into a smoothed compass heading in degrees and reports it, with
 * status text, to one Listener. start chooses the rotation vector sensor and falls back to the
 * accelerometer and magnetometer pair. It registers on a main-looper Handler, so callbacks run on
 * the main thread, and stop unregisters. Each event becomes a rotation matrix, computeAzimuth
 * reduces it to an angle, and emit low-pass filters that angle before onAzimuth. start resets the
 * filter, stored readings and accuracy, so a restart begins fresh.
 */
package cn.obderen.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 方位角传感器封装：
 *   - 优先旋转矢量传感器，回退磁力计+加速度计。
 *   - 事件在主线程分发。
 */
public final class AzimuthSensor implements SensorEventListener {

    public interface Listener {
        void onAzimuth(float deg, boolean hasValue);
        void onStatus(String message);
    }

    /**
     * Selected sensor source; in NONE no listener is registered, so no angle is ever produced.
     */
    private static final int NONE = 0;
    private static final int ROTATION_VECTOR = 1;
    private static final int ACCEL_MAG = 2;

    private final SensorManager sensorManager;
    private final Listener listener;
    private final Handler handler;

    private int mode = NONE;
    private boolean running = false;

    private Sensor rotationSensor;
    private Sensor accelSensor;
    private Sensor magSensor;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final float[] accelValues = new float[3];
    private final float[] magValues = new float[3];
    /**
     * Both must be set since start before the fallback mode builds a matrix.
     */
    private boolean hasAccel = false;
    private boolean hasMag = false;

    // 低通滤波，平滑角度抖动（0° 附近跳变用最短圆弧插值）
    private static final float FILTER_ALPHA = 0.28f;
    private boolean hasFilter = false;
    private float filtered = 0f;

    /**
     * Set to -1 by start, so the first accuracy report is always passed on; repeats of the same
     * value are dropped.
     */
    private int lastAccuracy = -1;

    public AzimuthSensor(Context context, Listener listener) {
        this.sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        if (running) return;
        running = true;
        hasFilter = false;
        hasAccel = false;
        hasMag = false;
        lastAccuracy = -1;

        if (sensorManager == null) {
            mode = NONE;
            listener.onStatus("设备没有方向传感器，无法读取角度");
            return;
        }

        // Rotation vector wins when present; the accelerometer and magnetometer are then never
        // looked up.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationSensor != null) {
            mode = ROTATION_VECTOR;
            sensorManager.registerListener(this, rotationSensor,
                    SensorManager.SENSOR_DELAY_UI, handler);
            listener.onStatus("方向传感器已开启：手机顶部所指方向即当前方位角");
            return;
        }

        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelSensor != null && magSensor != null) {
            mode = ACCEL_MAG;
            sensorManager.registerListener(this, accelSensor,
                    SensorManager.SENSOR_DELAY_UI, handler);
            sensorManager.registerListener(this, magSensor,
                    SensorManager.SENSOR_DELAY_UI, handler);
            listener.onStatus("方向传感器已开启：手机顶部所指方向即当前方位角");
            return;
        }

        // running stays true here, so stop must be called before start can try again.
        mode = NONE;
        listener.onStatus("未检测到方向传感器：此设备无法测量方位角");
    }

    public void stop() {
        if (!running) return;
        running = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        mode = NONE;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events already queued on the main thread after stop.
        if (!running) return;
        if (mode == ROTATION_VECTOR) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                try {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                } catch (Exception e) {
                    return;
                }
                emit(computeAzimuth(rotationMatrix));
            }
        } else if (mode == ACCEL_MAG) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelValues, 0, 3);
                hasAccel = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magValues, 0, 3);
                hasMag = true;
            }
            // Each reading is paired with the other sensor's latest stored one; when
            // getRotationMatrix returns false that event emits nothing.
            if (hasAccel && hasMag) {
                if (SensorManager.getRotationMatrix(rotationMatrix, null,
                        accelValues, magValues)) {
                    emit(computeAzimuth(rotationMatrix));
                }
            }
        }
    }

    /**
     * 从旋转矩阵计算方位角：优先取手机顶部的水平分量 (R[1], R[4])；
     * 其水平长度不及摄像头方向 (-R[2], -R[5]) 或过短时改用后者。
     */
    private static float computeAzimuth(float[] R) {
        // 首选分量 (R[1], R[4])
        float x = R[1];
        float y = R[4];
        float topPlaneLen = (float) Math.sqrt(x * x + y * y);
        // 备选分量 (-R[2], -R[5])
        float z2 = -R[2];
        float z5 = -R[5];
        float zPlaneLen = (float) Math.sqrt(z2 * z2 + z5 * z5);
        // 首选分量不如备选分量长或过短时换用备选分量
        if (!(topPlaneLen >= zPlaneLen) || topPlaneLen < 0.05f) {
            x = z2;
            y = z5;
        }
        // 两分量都接近 0 时方位无定义，返回 0
        if (Math.abs(x) < 1e-5f && Math.abs(y) < 1e-5f) return 0f;
        // atan2(x, y) measures from +y toward +x in [-180, 180]: x=1, y=0 gives 90; x=-1, y=0
        // gives -90, which becomes 270.
        double a = Math.toDegrees(Math.atan2(x, y));
        if (a < 0) a += 360;
        float az = (float) a;
        // A tiny negative angle such as -1e-6 plus 360 can round to exactly 360f, so this keeps
        // the result in [0, 360).
        if (az >= 360f) az -= 360f;
        return az;
    }

    /** 低通滤波：角度为环形量，0°附近跳变用最短圆弧插值。 */
    private void emit(float deg) {
        if (!hasFilter) {
            hasFilter = true;
            filtered = deg;
        } else {
            float diff = deg - filtered;
            // diff+540 stays positive for any diff in (-360, 360), so Java's sign-keeping % is
            // harmless; e.g. deg 350, filtered 10: diff 340 becomes (880 % 360) - 180 = -20.
            diff = ((diff + 540f) % 360f) - 180f; // 归一到 [-180, 180)
            // Moves 28% along the short arc and wraps: (10 - 5.6 + 360) % 360 = 4.4, crossing 0°
            // instead of swinging through 180.
            filtered = (filtered + FILTER_ALPHA * diff + 360f) % 360f;
        }
        listener.onAzimuth(filtered, true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!running) return;
        // In the fallback mode both sensors share this value, so a change on either one is
        // reported.
        if (accuracy == lastAccuracy) return;
        lastAccuracy = accuracy;
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            listener.onStatus("磁场干扰较大：请远离金属门窗、电器与磁吸配件，手持手机画「8」字校准");
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            listener.onStatus("传感器精度偏低：请远离金属与电器，手持手机画「8」字校准");
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            listener.onStatus("传感器精度中等：可继续测量，稍作「8」字校准更准");
        } else {
            listener.onStatus("方向传感器精度良好：手机顶部所指方向即当前方位角");
        }
    }
}
