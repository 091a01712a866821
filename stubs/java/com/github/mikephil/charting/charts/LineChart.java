// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// View that draws each data set as one polyline scaled to the view, in the set's colour, with the
// set's label in the legend's colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase xAxis = new ComponentBase();
    private final ComponentBase axisLeft = new ComponentBase();
    private final ComponentBase axisRight = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    /**
     * Only the inflation constructor is here; MPAndroidChart's LineChart can also be made from a
     * Context alone.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /**
     * These axes keep only a text colour and are never drawn; MPAndroidChart returns XAxis and
     * YAxis objects with labels and grid lines.
     */
    public ComponentBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getAxisLeft() {
        return axisLeft;
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    // The bounds are worked out anew on each draw, so there is nothing to recompute here.
    public void notifyDataSetChanged() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this draws nothing, where MPAndroidChart writes its no-data text.
        if (data == null) return;
        float textSize = 14 * getResources().getDisplayMetrics().density;
        float top = textSize * 2, left = textSize, right = getWidth() - textSize, bottom = getHeight() - textSize;
        paint.setTextSize(textSize);
        float legendX = left;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> points = set.getValues();
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (Entry e : points) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
            float spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
            paint.setColor(set.getColor());
            paint.setStrokeWidth(textSize / 5);
            for (int i = 1; i < points.size(); i++) {
                Entry a = points.get(i - 1), b = points.get(i);
                canvas.drawLine(left + (a.getX() - minX) / spanX * (right - left), bottom - (a.getY() - minY) / spanY * (bottom - top),
                        left + (b.getX() - minX) / spanX * (right - left), bottom - (b.getY() - minY) / spanY * (bottom - top), paint);
            }
            canvas.drawRect(legendX, textSize / 2, legendX + textSize, textSize * 1.5f, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + textSize * 1.5f, textSize * 1.4f, paint);
            legendX += textSize * 2.5f + paint.measureText(set.getLabel());
        }
    }
}
