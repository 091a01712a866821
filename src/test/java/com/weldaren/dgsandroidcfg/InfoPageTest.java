/*
 * Checks the info page against a DetectorStandIn: the live readout of concentration, unit, alarm
 * images and link state, the state dialog and limit hints, and the work-mode, calibrate and back
 * buttons with the register writes they cause. Reader threads are counted from stack frames, so a
 * test can tell that losing the link keeps one and that leaving the page ends them.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class InfoPageTest extends AppTest {

  private static String text(InfoPage info, int id) {
    return ((TextView) info.findViewById(id)).getText().toString();
  }

  /** The threads running InfoPage's reader: each waits in or calls the page's own code. */
  private static long readers() {
    // The test's own thread is left out, and a thread counts once however many of its frames
    // match.
    return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey() != Thread.currentThread()
        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(InfoPage.class.getName() + "$"))).count();
  }

  private static String image(InfoPage info, int id) {
    ImageButton button = info.findViewById(id);
    // Robolectric records the resource a drawable came from, so the image is named by its entry,
    // such as avr2.
    return info.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void liveReadoutShowsConcentrationAlarmsAndLostLink() throws Exception {
    DetectorStandIn detector = detector();
    detector.holding[4] = 0x0100;          // step 10, unit %Об.д
    InfoPage info = connect(start());
    detector.setConcentration(1234);
    detector.setState(0x06);
    waitUntil(() -> text(info, R.id.tconc).equals("123.4") && image(info, R.id.imAvr).equals("avr2"));
    // With step 10, the 1234 counts set above read as 1234 / 10 = 123.4.
    assertEquals("123.4", text(info, R.id.tconc));
    assertEquals("%Об.д", text(info, R.id.tedizm));
    assertEquals("lim12", image(info, R.id.imLim1));
    assertEquals("lim22", image(info, R.id.imLim2));
    assertEquals("avr2", image(info, R.id.imAvr));
    assertEquals("srv", image(info, R.id.imSMode));
    assertEquals(info.getString(R.string.small_conn), text(info, R.id.tconnect));

    detector.answering = false;
    waitUntil(() -> text(info, R.id.tconnect).equals(info.getString(R.string.small_disconn)));
    assertEquals(info.getString(R.string.small_disconn), text(info, R.id.tconnect));
    // Losing the link leaves exactly one reader running, neither stopped nor doubled.
    assertEquals(1, readers());
  }

  @Test
  public void stateDialogListsEachSetBitAndHintsTellTheLimits() throws Exception {
    DetectorStandIn detector = detector();
    detector.setState(0x82);
    InfoPage info = connect(start());
    // The dialog is built from MainActivity.myDGS.state, so the test waits for the poll to store
    // 0x82 there.
    waitUntil(() -> MainActivity.myDGS.state == 0x82);
    String[] states = info.getResources().getStringArray(R.array.StatesARR);

    info.showToast(null);
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    // 0x82 sets bits 1 and 7, and each set bit's StatesARR entry appears in bit order as a bullet
    // ending in a comma and a blank line.
    assertEquals("\u2022 " + states[1] + ",\n\n\u2022 " + states[7] + ",\n\n", message.getText().toString());
    info.showLim1(null);
    assertEquals(info.getString(R.string.tresh1_run), ShadowToast.getTextOfLatestToast());
    info.showLim2(null);
    assertEquals(info.getString(R.string.alarm2_desc), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void workModeCalibrateAndBackToList() throws Exception {
    DetectorStandIn detector = detector();
    detector.holding[3] = 128;
    InfoPage info = connect(start());

    info.workMode(null);
    assertEquals(0, detector.holding[3]);
    assertArrayEquals(new int[]{3, 0}, detector.writes.get(detector.writes.size() - 1));

    // Without a permission level, Calibrate only shows a toast; as User it asks for confirmation,
    // sets register 3 back to 128 and opens Calib.
    info.Calibrate(null);
    assertEquals(info.getString(R.string.PermisDenied), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(info).peekNextStartedActivity());
    MainActivity.tPermission = MainActivity.Permission.User;
    info.Calibrate(null);
    confirm();
    assertEquals(128, detector.holding[3]);
    assertEquals(Calib.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

    info.BackToBLE(null);
    assertTrue(MainActivity.read_pause);
    assertTrue(info.isFinishing());
    close(info);
    waitUntil(() -> readers() == 0);
    assertEquals(0, readers());
  }
}
