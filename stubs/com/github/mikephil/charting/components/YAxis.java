// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.components;

/** A vertical value axis on the left or right side of the chart. */
public class YAxis extends AxisBase {
}
