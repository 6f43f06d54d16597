// Stand-in for the unserved colour picker (com.flask.colorpicker) library: only the members this app calls, done in-process.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour swatches on a circle: an outer ring of density hues at full saturation and an inner
 * ring at half saturation, with the selected colour in the middle. Tapping a swatch takes its hue
 * and saturation; the lightness (HSV value) is set separately.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE { CIRCLE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = { 0f, 1f, 1f };
    private int density = 10;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Swatches are always laid out on a circle. */
    public void setWheelType(WHEEL_TYPE wheelType) {
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }

    /** Lightness from 0 (black) to 1 (full colour). */
    public float getLightness() {
        return hsv[2];
    }

    public void setLightness(float lightness) {
        hsv[2] = lightness;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(240 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float swatch = swatchRadius(radius);
        for (int ring = 0; ring < 2; ring++) {
            for (int i = 0; i < density; i++) {
                paint.setColor(Color.HSVToColor(new float[] { hue(i), ring == 0 ? 1f : 0.5f, hsv[2] }));
                canvas.drawCircle(swatchX(ring, i, radius), swatchY(ring, i, radius), swatch, paint);
            }
        }
        paint.setColor(getSelectedColor());
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release that lands inside a swatch selects it, and presses and moves are ignored.
        // The library instead picks the nearest swatch as the finger goes down and moves.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float swatch = swatchRadius(radius);
        for (int ring = 0; ring < 2; ring++) {
            for (int i = 0; i < density; i++) {
                if (Math.hypot(event.getX() - swatchX(ring, i, radius), event.getY() - swatchY(ring, i, radius)) <= swatch) {
                    hsv[0] = hue(i);
                    hsv[1] = ring == 0 ? 1f : 0.5f;
                    invalidate();
                    return performClick();
                }
            }
        }
        return true;
    }

    private float hue(int i) {
        return 360f * i / density;
    }

    private float swatchRadius(float radius) {
        return (float) Math.min(radius * 0.12f, Math.PI * radius * 0.55f / density);
    }

    private float ringRadius(int ring, float radius) {
        return radius * (ring == 0 ? 0.85f : 0.58f);
    }

    private float swatchX(int ring, int i, float radius) {
        return getWidth() / 2f + ringRadius(ring, radius) * (float) Math.sin(Math.toRadians(hue(i)));
    }

    private float swatchY(int ring, int i, float radius) {
        return getHeight() / 2f - ringRadius(ring, radius) * (float) Math.cos(Math.toRadians(hue(i)));
    }
}
