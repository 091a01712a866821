// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
// points of one line, kept in the caller's list, with the line's colour and label.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    /**
     * Opaque black unless set, whereas MPAndroidChart's data sets start with a light blue.
     */
    private int color = 0xff000000;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getValues() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // Values are not printed beside the points, so their text style is not kept.
    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }
}
