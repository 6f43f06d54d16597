// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.components;

/** Text drawn in the chart's bottom-right corner. */
public class Description {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
