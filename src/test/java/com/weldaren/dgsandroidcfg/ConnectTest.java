/*
 * Checks the path from scan to InfoPage. A detector heard twice is listed once, as its name and
 * address, and after the tap InfoPage shows the values that the start-up reads took from its
 * registers.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class ConnectTest extends AppTest {

  @Test
  public void tapOnListedDetectorOpensInfoPageWithItsValues() throws Exception {
    DetectorStandIn detector = detector();
    detector.holding[4] = 0x0123;          // step 10, H2S, PPB
    detector.holding[20] = 1;              // serial number 0x10002
    detector.holding[21] = 2;
    detector.input[0x103] = 0x0102;        // version 1.2.300
    detector.input[0x104] = 300;
    MainActivity main = start();
    // The scan goes on and hears the detector again.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
    // Calls MainActivity's own scan callback a second time with the same address; the ScanResult
    // carries no scan record, an RSSI of -70 and a timestamp.
    scanner.getScanCallbacks().iterator().next()
        .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -70, 1));
    ListView list = main.findViewById(R.id.devices);
    // Still one row: the repeat is dropped.
    assertEquals(1, list.getCount());
    assertEquals("ДГС-2\n00:11:22:33:44:55", list.getItemAtPosition(0));

    InfoPage info = connect(main);
    // The name is the device name, which the GATT callback puts into sTypeDetector.
    assertEquals("ДГС-2", ((TextView) info.findViewById(R.id.tdatchik)).getText().toString());
    // Registers 20 and 21 are read as the high and low words: 1 × 65536 + 2 = 65538.
    assertEquals("65538", ((TextView) info.findViewById(R.id.tzavod)).getText().toString());
    assertEquals("H2S", ((TextView) info.findViewById(R.id.tgaz)).getText().toString());
    // 0x0102 splits into 1 and 2, and register 0x104 adds 300.
    assertEquals("1.2.300", ((TextView) info.findViewById(R.id.tprosh)).getText().toString());
    assertEquals("PPB", ((TextView) info.findViewById(R.id.tedizm)).getText().toString());
  }
}
