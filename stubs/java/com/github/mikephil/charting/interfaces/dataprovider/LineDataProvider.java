// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.interfaces.dataprovider;

/** A chart that shows line data (handed to a fill formatter). */
public interface LineDataProvider {
}
