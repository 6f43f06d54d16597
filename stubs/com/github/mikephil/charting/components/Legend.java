// Stand-in for the unserved MPAndroidChart library: only the members this app calls, drawn plainly in-process.
package com.github.mikephil.charting.components;

/** The row of data set labels under the chart. */
public class Legend {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
