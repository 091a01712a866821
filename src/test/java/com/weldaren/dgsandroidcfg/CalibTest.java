/*
 * Drives the Calib screen against a DetectorStandIn through zero, span and a refused span. Each
 * case is checked by the calibration state text and by the list of writes the detector recorded.
 * openCalib clears that list after InfoPage's confirm, so only Calib's own writes are compared, in
 * order.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CalibTest extends AppTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own detector.
   */
  private final DetectorStandIn detector = detector();

  /** Opens Calib from InfoPage as an authorised user does, and forgets the writes before it. */
  private Calib openCalib() throws InterruptedException {
    InfoPage info = connect(start());
    // Set after start, whose onCreate would reset tPermission from the saved password.
    MainActivity.tPermission = MainActivity.Permission.User;
    info.Calibrate(null);
    // Calibrate asks first; confirm presses yes.
    confirm();
    detector.writes.clear();
    return open(Calib.class, info);
  }

  private static String text(Calib calib, int id) {
    return ((TextView) calib.findViewById(id)).getText().toString();
  }

  private static String dialogMessage() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  private void assertWrites(int[]... expected) {
    // Compares the recorded writes in order, each an int[] pair as DetectorStandIn records it;
    // assertArrayEquals compares the nested arrays element by element.
    assertArrayEquals(expected, detector.writes.toArray());
  }

  @Test
  public void zeroInTwoTapsAndReadoutInTheSensorUnitForMg() throws Exception {
    detector.holding[4] = 0x0190;          // step 10, unit мг/м3
    detector.holding[0x7B] = 2;            // sensor unit PPB
    detector.setConcentration(125);
    Calib calib = openCalib();
    // The first tap only arms zero and shows ready_to_apply; the second runs the write sequence.
    calib.findViewById(R.id.calib_zero).performClick();
    pass(2000);
    assertEquals(calib.getString(R.string.ready_to_apply), dialogMessage());
    calib.findViewById(R.id.calib_zero).performClick();
    waitUntil(() -> text(calib, R.id.state_calib).equals(calib.getString(R.string.calib_zero_finish)));
    assertEquals(calib.getString(R.string.calib_zero_finish), text(calib, R.id.state_calib));
    assertWrites(new int[]{3, 128}, new int[]{12, 6237}, new int[]{12, 29332}, new int[]{12, 0});

    // 125 at step 10 reads 12.5, shown in the sensor unit set in register 0x7B.
    waitUntil(() -> text(calib, R.id.tek_conc).equals("12.5 PPB"));
    assertEquals("12.5 PPB", text(calib, R.id.tek_conc));
    // After close, 250 reaches myDGS.conc as 25.0, but the closed screen keeps showing 12.5, so
    // its updating stops with it.
    close(calib);
    detector.setConcentration(250);
    waitUntil(() -> MainActivity.myDGS.conc == 25f);
    pass(2000);
    assertEquals("12.5 PPB", text(calib, R.id.tek_conc));
  }

  @Test
  public void spanWritesTheTargetThenTheCodes() throws Exception {
    detector.holding[4] = 0x0100;          // step 10
    Calib calib = openCalib();
    ((TextView) calib.findViewById(R.id.conc_range)).setText("10.05");
    // The clock starts before the click, and the assert below needs the click plus 100 ms of pass
    // to end within 1 s. That holds only if the span writes and their waits run off the main
    // thread.
    long start = System.nanoTime();
    calib.findViewById(R.id.calib_range).performClick();
    pass(100);
    assertTrue("the screen answers while the detector's waits run", System.nanoTime() - start < 1_000_000_000L);
    // waitUntil returns quietly on timeout, so the text is asserted again.
    waitUntil(() -> text(calib, R.id.state_calib).equals(calib.getString(R.string.calib_range_finish)));
    assertEquals(calib.getString(R.string.calib_range_finish), text(calib, R.id.state_calib));
    assertWrites(new int[]{3, 128}, new int[]{13, 100}, new int[]{12, 25796}, new int[]{12, 29332}, new int[]{12, 0});
  }

  @Test
  public void spanRefusedWithoutAValueOrAtZero() throws Exception {
    Calib calib = openCalib();
    // Both an empty value and zero are refused before any write, and the button stays visible for
    // another try.
    for (String value : new String[]{"", "0"}) {
      ((TextView) calib.findViewById(R.id.conc_range)).setText(value);
      calib.findViewById(R.id.calib_range).performClick();
      pass(200);
      assertEquals(calib.getString(R.string.no_value_conc), dialogMessage());
      assertEquals(View.VISIBLE, calib.findViewById(R.id.calib_range).getVisibility());
    }
    assertTrue(detector.writes.isEmpty());
  }
}
