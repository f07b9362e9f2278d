/*
 * Draws a round shutter control whose inner disc shrinks while a touch is held and takes a
 * separate color when disabled, and turns a touch release into a click.
 */
package cn.obderen.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 相机快门按钮：外圈+内实心圆，按下缩小视觉。
 */
public final class ShutterButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed = false;

    public ShutterButton(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Sizes scale with the largest circle that fits, so the ring and disc follow the view's
        // smaller dimension.
        float r = Math.min(cx, cy);
        boolean enabled = isEnabled();
        // 外圈
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.085f);
        paint.setColor(enabled ? 0xFFFFFFFF : 0x77FFFFFF);
        canvas.drawCircle(cx, cy, r * 0.86f, paint);
        // 内实心
        paint.setStyle(Paint.Style.FILL);
        if (!enabled) {
            paint.setColor(0x77FFFFFF);
        } else {
            paint.setColor(pressed ? 0xFFE2C48A : 0xFFFFFFFF);
        }
        float innerR = r * (pressed ? 0.58f : 0.66f);
        canvas.drawCircle(cx, cy, innerR, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled lets the touch pass to other views.
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = true;
            invalidate();
            return true;
        }
        // Every release fires performClick, wherever the finger lifted.
        if (action == MotionEvent.ACTION_UP) {
            pressed = false;
            invalidate();
            performClick();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            invalidate();
            return true;
        }
        // All other actions, such as moves, are consumed so the gesture stays with this view.
        return true;
    }

    @Override
    public boolean performClick() {
        // super runs any click listener; the result is always true.
        super.performClick();
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clears pressed so a button disabled mid-touch is not drawn pressed when enabled again.
        if (!enabled) pressed = false;
        invalidate();
    }
}
