// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The data sets a chart shows; value labels are not drawn, so their settings have no effect. */
public class ChartData<T> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    /**
     * An index out of range throws IndexOutOfBoundsException here, while MPAndroidChart returns
     * null.
     */
    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Nothing is cached from the sets' entries here, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
