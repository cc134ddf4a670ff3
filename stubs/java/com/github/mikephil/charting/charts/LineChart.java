// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** A view holding line data, its axes, legend and description. It draws nothing, so the
 * drawing and touch settings are taken and have no effect. */
public class LineChart extends View implements LineDataProvider {
    private ChartData<ILineDataSet> data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ChartData<ILineDataSet> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ChartData<ILineDataSet> getData() {
        return data;
    }

    /** The data has changed: the chart is shown anew. */
    public void notifyDataSetChanged() {
        // Here this only invalidates the view; in MPAndroidChart it recomputes the axis ranges,
        // legend and offsets from the data.
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Ignored here; in MPAndroidChart these fix the chart's content area and stop it from
     * computing its own offsets.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMaxHighlightDistance(float distance) {
    }
}
