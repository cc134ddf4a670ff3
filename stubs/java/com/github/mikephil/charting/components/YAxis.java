// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.components;

/** A y axis of a chart. */
public class YAxis extends AxisBase {
}
