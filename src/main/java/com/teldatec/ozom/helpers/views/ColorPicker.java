package com.teldatec.ozom.helpers.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the hue runs round the circle and the saturation grows from the white centre to
 * the rim. A touch or drag moves the selector, and getColor() gives the colour under it.
 */
public class ColorPicker extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // hue in degrees, saturation and value from 0 to 1
    private final float[] hsv = {0f, 0f, 1f};
    private float centerX, centerY, radius;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(4f);
        selectorPaint.setColor(Color.BLACK);
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Channels from 0 to 255; the selector moves to the hue and saturation of that colour.
     */
    public void setRgb(int r, int g, int b) {
        Color.RGBToHSV(r, g, b, hsv);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.max(1f, Math.min(w, h) / 2f - 8f);
        wheelPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);
        double angle = Math.toRadians(hsv[0]);
        float distance = hsv[1] * radius;
        canvas.drawCircle(centerX + (float) (Math.cos(angle) * distance), centerY + (float) (Math.sin(angle) * distance), 12f, selectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        hsv[2] = 1f;
        invalidate();
        return true;
    }
}
