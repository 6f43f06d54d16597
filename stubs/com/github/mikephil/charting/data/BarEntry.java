// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.data;

/** One bar at x: a single value, or a stack of values drawn bottom to top. */
public class BarEntry {

    private final float x;
    private final float[] yVals;

    public BarEntry(float x, float y) {
        this.x = x;
        this.yVals = new float[] { y };
    }

    public BarEntry(float x, float[] vals) {
        this.x = x;
        this.yVals = vals.clone();
    }

    public float getX() {
        return x;
    }

    /** The bar's total height. */
    public float getY() {
        float sum = 0f;
        for (float v : yVals) {
            sum += v;
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals.clone();
    }
}
