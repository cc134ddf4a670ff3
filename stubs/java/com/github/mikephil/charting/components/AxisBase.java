// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.components;

/** An axis: its range and whether grid lines and labels are drawn. */
public class AxisBase extends ComponentBase {
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /** This stand-in has no way to add limit lines, so an axis never holds any to remove. */
    public void removeAllLimitLines() {
    }
}
