/*
 * Draws the camera overlay from state pushed in by setters: a rule-of-thirds grid, a rounded pill
 * with the heading and its eight-point direction name, and a text bubble below it. Each setter
 * stores its value and calls invalidate only when the value changes. onDraw reads that state on
 * every frame, reusing one Paint and one RectF for both shapes. message takes precedence over
 * notice in the bubble.
 */
package cn.obderen.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * 取景覆盖层：三分构图辅助线 + 顶部角度胶囊 + 提示气泡。
 * 仅负责绘制。
 */
public final class OverlayView extends View {

    /**
     * One name per 45° step starting at 0°, indexed by dirName.
     */
    private static final String[] DIR_NAMES = {
            "正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北"
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pill = new RectF();
    private final float density;
    private final float scaledDensity;

    private float azimuth = 0f;
    private boolean hasAzimuth = false;
    private String message = "";
    private String notice = "";

    public OverlayView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setAzimuth(float deg, boolean hasValue) {
        // Skips redraws for changes under 0.05° while hasValue is unchanged.
        if (hasValue == hasAzimuth && Math.abs(deg - azimuth) < 0.05f) return;
        azimuth = deg;
        hasAzimuth = hasValue;
        invalidate();
    }

    public void setMessage(String msg) {
        // null clears the message, letting notice show.
        if (msg == null) msg = "";
        if (msg.equals(message)) return;
        message = msg;
        invalidate();
    }

    /** 次要提示；主消息为空时才显示。 */
    public void setNotice(String msg) {
        if (msg == null) msg = "";
        if (msg.equals(notice)) return;
        notice = msg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before layout gives a nonzero size.
        if (w <= 0 || h <= 0) return;

        // 三分构图辅助线
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * density);
        paint.setColor(0x3CFFFFFF);
        // Thirds of each side; e.g. width 900 puts vertical lines at 300 and 600.
        float x1 = w / 3f, x2 = w * 2f / 3f;
        float y1 = h / 3f, y2 = h * 2f / 3f;
        canvas.drawLine(x1, 0, x1, h, paint);
        canvas.drawLine(x2, 0, x2, h, paint);
        canvas.drawLine(0, y1, w, y1, paint);
        canvas.drawLine(0, y2, w, y2, paint);

        paint.setStyle(Paint.Style.FILL);

        // 角度胶囊
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Without a heading the pill shows fixed placeholder text instead of a number and
        // direction.
        String degStr = hasAzimuth ? String.format(Locale.US, "方位角 %.1f°", azimuth) : "未检测到方向传感器";
        String dirStr = hasAzimuth ? dirName(azimuth) : "仅拍照";
        float degSize = 19f * scaledDensity;
        float dirSize = 13f * scaledDensity;

        paint.setTextSize(degSize);
        float degWidth = paint.measureText(degStr);
        paint.setTextSize(dirSize);
        float dirWidth = paint.measureText(dirStr);

        float pillPadH = 13f * density;
        float pillGap = 8f * density;
        float pillHeight = 40f * density;
        // Width fits the padding, both strings and the gap, capped at w minus 24dp so 12dp margins
        // remain on both sides.
        float pillWidth = Math.min(w - 24f * density, pillPadH * 2 + degWidth + pillGap + dirWidth);
        float pillLeft = 12f * density;
        float pillTop = 12f * density;
        pill.set(pillLeft, pillTop, pillLeft + pillWidth, pillTop + pillHeight);
        paint.setColor(0xB812160E);
        canvas.drawRoundRect(pill, pillHeight / 2f, pillHeight / 2f, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(degSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Shifting by half of ascent+descent vertically centers the larger text in the pill; the
        // smaller direction text shares this baseline.
        float baseline = pillTop + pillHeight / 2f - (fm.ascent + fm.descent) / 2f;
        float degX = pillLeft + pillPadH;
        canvas.drawText(degStr, degX, baseline, paint);
        paint.setColor(0xFFE2C48A); // 金色
        paint.setTextSize(dirSize);
        canvas.drawText(dirStr, degX + degWidth + pillGap, baseline, paint);

        // 胶囊下方提示气泡（主消息优先，缺省显示次要提示）
        String msg = (message.length() > 0) ? message : notice;
        if (msg.length() > 0) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            paint.setTextSize(13f * scaledDensity);
            Paint.FontMetrics tfm = paint.getFontMetrics();
            // 文本过长时简单截断
            float maxTw = w - 24f * density;
            int len = msg.length();
            while (len > 1 && paint.measureText(msg, 0, len) > maxTw - 20f * density) len--;
            if (len < msg.length()) msg = msg.substring(0, Math.max(1, len - 1)) + "…";
            float tw = paint.measureText(msg);
            float th = tfm.descent - tfm.ascent;
            float mx = pillLeft;
            // The bubble starts 8dp below the pill and is sized to the text plus 10dp horizontal
            // and 6dp vertical padding.
            float my = pillTop + pillHeight + 8f * density;
            paint.setColor(0xA612160E);
            pill.set(mx, my, mx + tw + 20f * density, my + th + 12f * density);
            canvas.drawRoundRect(pill, 8f * density, 8f * density, paint);
            // The text color tells a message apart from a notice.
            paint.setColor(message.length() > 0 ? 0xFFFFD9D2 : 0xEEFFFFFF);
            canvas.drawText(msg, mx + 10f * density, my + 6f * density - tfm.ascent, paint);
        }
    }

    private static String dirName(float deg) {
        // Also normalizes negative input: -10 becomes 350.
        float a = (deg % 360f + 360f) % 360f;
        // Adding 22.5 centers each 45° sector on its name: 22.4 gives index 0, 22.5 gives 1, and
        // 350 gives floor(8.27)=8, wrapped to 0.
        int idx = ((int) Math.floor((a + 22.5f) / 45f)) % 8;
        return DIR_NAMES[idx];
    }
}
