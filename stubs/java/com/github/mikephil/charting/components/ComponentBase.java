// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// legend or an axis, of which only the text colour is set.
package com.github.mikephil.charting.components;

/**
 * Keeps only the text colour, opaque black by default as in MPAndroidChart.
 */
public class ComponentBase {
    private int textColor = 0xff000000;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
