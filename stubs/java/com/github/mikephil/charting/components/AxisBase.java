// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.components;

/** An axis: its minimum is kept (the fill formatter reads it); the drawing settings have no effect. */
public class AxisBase extends ComponentBase {
    private float axisMinimum = 0f;

    /**
     * Not kept here; MPAndroidChart stores it as the axis's fixed upper bound.
     */
    public void setAxisMaximum(float max) {
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    /** This stand-in has no way to add limit lines, so an axis never holds any to remove. */
    public void removeAllLimitLines() {
    }
}
