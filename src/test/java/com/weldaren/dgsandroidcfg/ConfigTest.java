/*
 * Drives the Config tabs against a DetectorStandIn. Each test opens Config from InfoPage at a
 * chosen access level, changes the detector's registers behind the screen, and presses a tab's
 * refresh to read them in; it then edits the fields, writes and reads back. The waits after a
 * refresh differ by tab (3 s, 7 s and 1.5 s), as long as each tab's reads need. Writes go through
 * a confirm dialog and finish when the tab's state text shows writing_complete.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.Configpages.Config;
import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;

public class ConfigTest extends AppTest {
  private final DetectorStandIn detector = detector();

  /** Opens Config from InfoPage as its user does, once InfoPage's reading has paused. */
  private static Config openConfig(InfoPage info, MainActivity.Permission level) throws InterruptedException {
    // Set before ConfigOpen so that Config sees this level, in place of what start() worked out.
    MainActivity.tPermission = level;
    info.ConfigOpen(null);
    pass(4000);
    // Built from the intent InfoPage started.
    return open(Config.class, info);
  }

  private static String text(Config config, int id) {
    return ((TextView) config.findViewById(id)).getText().toString();
  }

  private static void type(Config config, int id, String text) {
    ((TextView) config.findViewById(id)).setText(text);
  }

  private static int choice(Config config, int id) {
    return ((Spinner) config.findViewById(id)).getSelectedItemPosition();
  }

  private static void choose(Config config, int id, int position) {
    ((Spinner) config.findViewById(id)).setSelection(position);
  }

  private static void write(Config config, int button, int state) throws InterruptedException {
    config.findViewById(button).performClick();
    confirm();
    // waitUntil gives up silently after 30 s; the tests then check the registers themselves.
    waitUntil(() -> text(config, state).equals(config.getString(R.string.writing_complete)));
  }

  /** A field left empty: the write is refused with a word to the user, and nothing is written. */
  private void assertRefusedWithout(Config config, int field, int button, int state) {
    type(config, field, "");
    // Cleared after the field is emptied, so any write from the refused press would show.
    detector.writes.clear();
    config.findViewById(button).performClick();
    confirm();
    // The refusal is shown in the tab's state text.
    assertEquals(config.getString(R.string.Fill_all), text(config, state));
    assertTrue(detector.writes.isEmpty());
  }

  private static void assertNetwork(Config config, String address, int baud, int parity, int stopBits, String hart) {
    assertEquals(address, text(config, R.id.MBadr));
    assertEquals(baud, choice(config, R.id.Baud));
    assertEquals(parity, choice(config, R.id.Parity));
    assertEquals(stopBits, choice(config, R.id.Stopbit));
    assertEquals(hart, text(config, R.id.HART));
  }

  @Test
  public void tab1ReadsAndWritesNetworkSettings() throws Exception {
    Config config = openConfig(connect(start()), MainActivity.Permission.User);
    // Set after Config opened, so only the refresh can bring the new values in.
    detector.holding[1] = 0x0553;          // address 5, 9600, even, 2 stop bits
    detector.holding[2] = 7;
    config.findViewById(R.id.refresh1).performClick();
    pass(3000);
    // Spinner positions 3, 1 and 1 are the items for 9600, even and 2 stop bits; register 2 is
    // shown as it is, so 7 gives "7".
    assertNetwork(config, "5", 3, 1, 1, "7");

    type(config, R.id.MBadr, "9");
    choose(config, R.id.Baud, 5);
    choose(config, R.id.Parity, 2);
    choose(config, R.id.Stopbit, 0);
    type(config, R.id.HART, "12");
    // The write packs the new address and the three spinner choices back into register 1, and puts
    // the HART field into register 2 as the number 12.
    write(config, R.id.writeCom, R.id.state1);
    assertEquals(0x0925, detector.holding[1]);
    assertEquals(12, detector.holding[2]);
    config.findViewById(R.id.refresh1).performClick();
    pass(3000);
    // Read back through refresh, the screen shows what was written.
    assertNetwork(config, "9", 5, 2, 0, "12");
    assertRefusedWithout(config, R.id.MBadr, R.id.writeCom, R.id.state1);
  }

  @Test
  public void tab2ReadsAndWritesLimitsAndTheTwentyMilliampPoint() throws Exception {
    detector.holding[4] = 0x0200;          // step 100
    Config config = openConfig(connect(start()), MainActivity.Permission.Admin);
    // The cast is needed because 0x80FA is above the short range. The low part 0xFA is 250, read
    // as 2.5 at step 100, and the high bit marks down, shown as spinner4 at position 1.
    detector.holding[7] = (short) 0x80FA;  // limit 1: 2.5, down
    detector.holding[8] = 1000;            // limit 2: 10.0, up
    // 0x32 is 50 and 0x14 is 20, read at step 100 as 0.5 and 0.2.
    detector.holding[9] = 0x3214;          // hysteresis 0.5 and 0.2
    // 20000 at step 100 reads as 200.0.
    detector.holding[0x71] = 20000;        // 20 mA point 200.0
    config.findViewById(R.id.refresh2).performClick();
    pass(7000);
    assertEquals("2.5", text(config, R.id.elim1));
    assertEquals(1, choice(config, R.id.spinner4));
    assertEquals("10.0", text(config, R.id.elim2));
    assertEquals(0, choice(config, R.id.spinner5));
    assertEquals("0.5", text(config, R.id.egist1));
    assertEquals("200.0", text(config, R.id.ePoint20));

    type(config, R.id.elim1, "3.5");
    choose(config, R.id.spinner5, 1);
    type(config, R.id.ePoint20, "400.0");
    write(config, R.id.write2, R.id.state2);
    // 3.5 at step 100 is 350, or 0x15E, which with the down bit becomes 0x815E. Limit 2 keeps
    // 1000, or 0x3E8, and takes the down bit from spinner5 at position 1, giving 0x83E8.
    assertEquals((short) 0x815E, detector.holding[7]);
    assertEquals((short) 0x83E8, detector.holding[8]);
    // The hysteresis was not edited and is written back as it was read.
    assertEquals(0x3214, detector.holding[9]);
    // 400.0 at step 100 is 40000, above the short range, so register 0x71 holds it as (short)
    // 40000 and register 0x72 stays 0.
    assertEquals((short) 40000, detector.holding[0x71]);
    assertEquals(0, detector.holding[0x72]);
    config.findViewById(R.id.refresh2).performClick();
    pass(7000);
    assertEquals("3.5", text(config, R.id.elim1));
    assertEquals(1, choice(config, R.id.spinner4));
    assertEquals(1, choice(config, R.id.spinner5));
    assertEquals("400.0", text(config, R.id.ePoint20));
    assertRefusedWithout(config, R.id.egist2, R.id.write2, R.id.state2);
  }

  @Test
  public void tab2LocksFieldsByAccessLevel() throws Exception {
    InfoPage info = connect(start());
    Config config = openConfig(info, MainActivity.Permission.User);
    // At User, the hysteresis and 20 mA fields are locked while the limits stay open and the write
    // button shows.
    assertFalse(config.findViewById(R.id.egist1).isEnabled());
    assertFalse(config.findViewById(R.id.ePoint20).isEnabled());
    assertTrue(config.findViewById(R.id.elim1).isEnabled());
    assertEquals(View.VISIBLE, config.findViewById(R.id.write2).getVisibility());

    // The same InfoPage reopens Config at UnAuth: now the limits are locked too and the write
    // button is hidden.
    config = openConfig(info, MainActivity.Permission.UnAuth);
    assertFalse(config.findViewById(R.id.elim1).isEnabled());
    assertFalse(config.findViewById(R.id.emagcalb).isEnabled());
    assertEquals(View.INVISIBLE, config.findViewById(R.id.write2).getVisibility());
  }

  @Test
  public void tab3ReadsAndWritesTheUnitRegister() throws Exception {
    Config config = openConfig(connect(start()), MainActivity.Permission.User);
    ((ViewPager) config.findViewById(R.id.pager)).setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    detector.holding[0x75] = 0x04;         // mg, single
    config.findViewById(R.id.refresh3).performClick();
    pass(1500);
    assertTrue(((RadioButton) config.findViewById(R.id.main_mg)).isChecked());
    assertTrue(((RadioButton) config.findViewById(R.id.odinart)).isChecked());

    config.findViewById(R.id.ed_sensor).performClick();
    config.findViewById(R.id.dvoinoy).performClick();
    config.findViewById(R.id.write3).performClick();
    // No wait for writing_complete here: the register is checked right after confirm.
    confirm();
    // Sensor unit and double together give 0x01.
    assertEquals(0x01, detector.holding[0x75]);
    pass(1000);
    config.findViewById(R.id.refresh3).performClick();
    pass(1500);
    assertTrue(((RadioButton) config.findViewById(R.id.ed_sensor)).isChecked());
    assertTrue(((RadioButton) config.findViewById(R.id.dvoinoy)).isChecked());
  }
}
