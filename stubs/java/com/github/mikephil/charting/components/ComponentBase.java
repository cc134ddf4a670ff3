// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from its
// callers; not the library's code. Only the members this app calls.
package com.github.mikephil.charting.components;

/** A part of a chart that can be switched off; nothing is drawn, so this has no effect. */
public class ComponentBase {
    /**
     * Not stored here; MPAndroidChart keeps the flag for isEnabled.
     */
    public void setEnabled(boolean enabled) {
    }
}
