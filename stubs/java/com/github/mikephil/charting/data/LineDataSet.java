// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The points of one line; nothing is drawn, so the line's drawing settings have no effect. */
public class LineDataSet implements ILineDataSet {
    /**
     * Only two of MPAndroidChart's four modes; its STEPPED and HORIZONTAL_BEZIER are absent.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> entries = new ArrayList<>();
    private final String label;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries.addAll(entries);
        this.label = label;
    }

    /** Replaces all points of the set. */
    public void setEntries(List<Entry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
    }

    public void setMode(Mode mode) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setColor(int color) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setFillFormatter(IFillFormatter formatter) {
    }
}
