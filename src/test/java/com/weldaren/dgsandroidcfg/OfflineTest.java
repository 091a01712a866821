/*
 * Walks every screen in offline mode, with no DetectorStandIn at all. It starts from the main
 * screen's offline button and goes to the info page, then the four configuration tabs, the
 * password screen, calibration, the chart and the about text. At each screen it checks that the
 * screen opens and shows its key view.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.Configpages.Config;

import org.junit.Test;

public class OfflineTest extends AppTest {

  @Test
  public void everyScreenOpensWithoutDetector() {
    MainActivity main = start();
    assertTrue(app instanceof YaMetrika);
    main.findViewById(R.id.offline).performClick();
    assertTrue(MainActivity.offline);
    InfoPage info = open(InfoPage.class, main);
    assertNotNull(info.findViewById(R.id.imAvr));

    info.ConfigOpen(null);
    Config config = open(Config.class, info);
    ViewPager pager = config.findViewById(R.id.pager);
    assertEquals(4, pager.getAdapter().getCount());
    config.findViewById(R.id.writeCom).performClick();
    confirm();                             // writes nothing, with no detector to write to
    int[] tabViews = {R.id.writeCom, R.id.write2, R.id.write3, R.id.textPermission};
    for (int tab = 0; tab < 4; tab++) {
      pager.setCurrentItem(tab);
      // Idling the main looper lets the pager build the page for this tab before its view is
      // looked up.
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(config.findViewById(tabViews[tab]));
    }
    // With no permission level set, the permission tab shows its no-access text.
    assertEquals("Нет доступа", ((TextView) config.findViewById(R.id.textPermission)).getText().toString());
    config.findViewById(R.id.btn_edit).performClick();
    StartPassword password = open(StartPassword.class, config);
    assertEquals("a1b2c3d4e5f6", ((TextView) password.findViewById(R.id.id_device2)).getText().toString());

    info.Calibrate(null);
    assertNotNull(open(Calib.class, info).findViewById(R.id.calib_zero));
    info.GraphicOpen(null);
    assertNotNull(open(Graphics.class, info).findViewById(R.id.chart));
    info.InfoOpen(null);
    TextView about = open(Info.class, info).findViewById(R.id.info_text);
    assertTrue(about.getText().toString().startsWith("ДГС BLE 1.08.1"));
  }
}
