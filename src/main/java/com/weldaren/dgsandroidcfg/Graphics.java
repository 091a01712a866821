/*
 * Plots the detector's concentration as a line chart that grows by one point per timer tick. The
 * entries list seeds the single data set with a point at (0,0). The fon_val timer then appends
 * (pos, MainActivity.myDGS.conc) to data set 0 every 2.5 s, but only while reading is neither
 * paused nor offline. onDestroy cancels that timer.
 */
package com.weldaren.dgsandroidcfg;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Graphics extends AppCompatActivity {

  LineDataSet dataSet;
  LineData  lineData;
  LineChart chart;

  public static Timer timer;

  List<Entry> entries = new ArrayList<>();
  /**
   * Used only by GraphTest: because it starts at 4, the first call plots y = 5.
   */
  int y=4;
  int pos=0;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_graphics);
    chart = findViewById(R.id.chart);
    entries.add(new Entry(0,0));

    dataSet = new LineDataSet(entries,getString(R.string.concentration));

    lineData = new LineData(dataSet);

    dataSet.setValueTextColor(0xffffcc77);
    dataSet.setValueTextSize(10f);
    dataSet.setColor(Color.rgb(40,130,232));

    chart.getLegend().setTextColor(0xffffffff);
    chart.getXAxis().setTextColor(0xffffffdd);
    chart.getAxisLeft().setTextColor(0xffffffdd);
    chart.getAxisRight().setTextColor(0xffffffdd);

    chart.setData(lineData);
    chart.invalidate();

    fon_val();
  }

  //Докидывание тестовых значений на график
  public void GraphTest(View view) {
    y++;
    // Every test point lands at x = 3.5, so repeated calls stack vertically at one x position.
    lineData.addEntry(new Entry(3.5f, y), 0);
    chart.notifyDataSetChanged();  // let the chart know it's data changed
    chart.invalidate(); // refresh
  }

  private void fon_val(){                  //ПОТОК ОБНОВЛЕНИЯ ГРАФИКОВ
    timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(!MainActivity.read_pause && !MainActivity.offline) {
              // pos starts at 0, so the first live point shares x = 0 with the seed point, and
              // each later point moves one step right. Ticks skipped while paused or offline add
              // no point and do not advance pos.
              lineData.addEntry(new Entry(pos++, MainActivity.myDGS.conc), 0);
              chart.notifyDataSetChanged();  // let the chart know it's data changed
              chart.invalidate(); // refresh
            }
          }
        });
      }
    };
    timer.scheduleAtFixedRate(task, 3000, 2500);
  }

  @Override
  protected void onDestroy() {
    timer.cancel();
    super.onDestroy();
  }

}
