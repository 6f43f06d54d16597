// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.TreeSet;

/**
 * Draws its BarData as plain bars (stacked entries as coloured segments), with optional axis
 * labels, grid lines, values, legend and description.
 */
public class BarChart extends View {

    private static final int Y_STEPS = 4;
    /**
     * This is a fixed width in x units for every bar. MPAndroidChart reads the width from
     * BarData.getBarWidth(), which defaults to 0.85 but can be changed.
     */
    private static final float BAR_WIDTH = 0.85f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private BarData data;
    private String noDataText = "No chart data available.";
    private float phaseY = 1f;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setColor(Color.DKGRAY);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
                getResources().getDisplayMetrics()));
        grid.setColor(Color.LTGRAY);
        grid.setStrokeWidth(1f);
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** The bars take no touch input, so there is nothing to switch. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** The data is read afresh on every draw; this only asks for a redraw. */
    public void notifyDataSetChanged() {
        // MPAndroidChart's notifyDataSetChanged recalculates ranges and leaves the redraw to a
        // later invalidate(). This stub redraws straight away.
        invalidate();
    }

    /** Grows the bars from the baseline over durationMillis. */
    public void animateY(int durationMillis) {
        // ValueAnimator's default interpolator accelerates and then decelerates. MPAndroidChart's
        // animateY(int) grows the bars linearly.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TreeSet<Float> xs = new TreeSet<>();
        float minY = 0f;
        float maxY = 0f;
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    xs.add(e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        float lineHeight = text.getFontSpacing();
        if (xs.isEmpty()) {
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, text);
            return;
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) minY = axisLeft.getAxisMinimum();
        if (!Float.isNaN(axisLeft.getAxisMaximum())) maxY = axisLeft.getAxisMaximum();
        if (maxY <= minY) maxY = minY + 1f;

        RectF content = new RectF(getPaddingLeft(), getPaddingTop() + lineHeight / 2,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - lineHeight / 2);
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        if (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.TOP) content.top += lineHeight;
        if (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) content.bottom -= lineHeight;
        if (legend.isEnabled()) content.bottom -= lineHeight;
        if (!description.getText().isEmpty() && !legend.isEnabled()) content.bottom -= lineHeight;
        content.left += axisLabelWidth(axisLeft, minY, maxY);
        content.right -= axisLabelWidth(axisRight, minY, maxY);

        float minX = xs.first() - 0.5f;
        float spanX = xs.last() + 0.5f - minX;
        float spanY = maxY - minY;

        // Horizontal grid lines and y labels.
        for (int i = 0; i <= Y_STEPS; i++) {
            float value = minY + spanY * i / Y_STEPS;
            float y = content.bottom - content.height() * i / Y_STEPS;
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, grid);
            }
            drawYLabel(canvas, axisLeft, value, content.left - 4f, y, Paint.Align.RIGHT);
            drawYLabel(canvas, axisRight, value, content.right + 4f, y, Paint.Align.LEFT);
        }

        // Vertical grid lines and x labels, one per bar position.
        text.setTextAlign(Paint.Align.CENTER);
        for (float x : xs) {
            float px = content.left + (x - minX) / spanX * content.width();
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, content.top, px, content.bottom, grid);
            }
            if (xLabels) {
                float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                        ? content.top - text.descent() - 2f : content.bottom + lineHeight;
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(x, xAxis), px, y, text);
            }
        }

        // Bars, stacked segments bottom to top, then their totals.
        canvas.save();
        canvas.clipRect(content);
        float halfBar = BAR_WIDTH / 2 / spanX * content.width();
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float px = content.left + (e.getX() - minX) / spanX * content.width();
                float[] vals = e.getYVals();
                float base = 0f;
                for (int s = 0; s < vals.length; s++) {
                    fill.setColor(set.getColor(vals.length > 1 ? s : i));
                    // Each segment starts from the running total, so a negative segment is drawn
                    // back down over the segments before it. MPAndroidChart stacks negative values
                    // downward from zero, apart from the positive ones.
                    float top = base + vals[s] * phaseY;
                    canvas.drawRect(px - halfBar, toPixelY(Math.max(base, top), content, minY, spanY),
                            px + halfBar, toPixelY(Math.min(base, top), content, minY, spanY), fill);
                    base = top;
                }
                if (set.isDrawValuesEnabled()) {
                    // Bar values are labelled with the left axis's formatter and show the entry's
                    // total. MPAndroidChart formats values with the data set's own value
                    // formatter.
                    canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(e.getY(), axisLeft), px,
                            toPixelY(base, content, minY, spanY) - 4f, text);
                }
            }
        }
        canvas.restore();

        // Legend on the left of the bottom line, description on the right.
        float bottomLine = getHeight() - getPaddingBottom() - text.descent();
        if (legend.isEnabled()) {
            text.setTextAlign(Paint.Align.LEFT);
            float lx = content.left;
            for (IBarDataSet set : data.getDataSets()) {
                fill.setColor(set.getColor(0));
                float size = text.getTextSize() * 0.8f;
                canvas.drawRect(lx, bottomLine - size, lx + size, bottomLine, fill);
                lx += size + 6f;
                canvas.drawText(set.getLabel(), lx, bottomLine, text);
                lx += text.measureText(set.getLabel()) + 16f;
            }
        }
        if (!description.getText().isEmpty()) {
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right, bottomLine, text);
        }
    }

    private float axisLabelWidth(YAxis axis, float minY, float maxY) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
        float width = 0f;
        for (int i = 0; i <= Y_STEPS; i++) {
            String label = axis.getValueFormatter().getAxisLabel(minY + (maxY - minY) * i / Y_STEPS, axis);
            width = Math.max(width, text.measureText(label));
        }
        return width + 8f;
    }

    private void drawYLabel(Canvas canvas, AxisBase axis, float value, float x, float y, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return;
        text.setTextAlign(align);
        canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis), x, y + text.getTextSize() / 3, text);
    }

    private static float toPixelY(float value, RectF content, float minY, float spanY) {
        return content.bottom - (value - minY) / spanY * content.height();
    }
}
