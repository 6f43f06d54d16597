// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/** Turns axis values into label text; override getAxisLabel for custom labels. */
public abstract class ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("#,##0.##");

    public String getAxisLabel(float value, AxisBase axis) {
        return format.format(value);
    }
}
