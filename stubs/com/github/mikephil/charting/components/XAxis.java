// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels go along the top or the bottom of the chart. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
