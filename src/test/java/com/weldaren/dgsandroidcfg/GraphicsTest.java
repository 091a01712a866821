/*
 * Drives the chart screen against a DetectorStandIn: each point in graphics.entries takes the
 * polled concentration as its y, GraphTest appends a point at x 3.5 and y 5, and once the screen
 * is closed the point count stays fixed while pass(3000) runs.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertEquals;

import com.github.mikephil.charting.data.Entry;
import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;

public class GraphicsTest extends AppTest {

  private static Entry last(Graphics graphics) {
    return graphics.entries.get(graphics.entries.size() - 1);
  }

  @Test
  public void chartGainsThePolledConcentrationAndTestPoints() throws Exception {
    DetectorStandIn detector = detector();
    detector.setConcentration(42);
    InfoPage info = connect(start());
    info.GraphicOpen(null);
    Graphics graphics = open(Graphics.class, info);
    waitUntil(() -> graphics.entries.size() == 2);
    assertEquals(42f, last(graphics).getY(), 0f);
    detector.setConcentration(77);
    // Waits on the value rather than a count, since the newest point only changes once a later
    // poll reads 77.
    waitUntil(() -> last(graphics).getY() == 77f);
    assertEquals(77f, last(graphics).getY(), 0f);

    graphics.GraphTest(null);
    assertEquals(3.5f, last(graphics).getX(), 0f);
    assertEquals(5f, last(graphics).getY(), 0f);

    close(graphics);
    int points = graphics.entries.size();
    pass(3000);
    assertEquals(points, graphics.entries.size());
  }
}
