// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
// data sets that a chart draws.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * A bad index throws here, where MPAndroidChart only logs it, and the bounds are not
     * recomputed.
     */
    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).getValues().add(entry);
    }
}
