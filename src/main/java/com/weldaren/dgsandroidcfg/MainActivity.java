/*
 * Finds detectors by BLE scan, lists them, and on a tap opens a GATT connection. Its callback
 * builds the shared DGS object and runs four start-up reads on a worker thread before it starts
 * InfoPage. Every read follows one handshake through the static State_pack: the reader sets the
 * reply it expects, starts the read and polls, and onCharacteristicRead parses the bytes by that
 * value and then sets COMPLETE. onCreate sets the statics mSettings, size_scale and tPermission
 * here for the other screens, and the taps and callbacks set offline, read_pause and myDGS.
 */
package com.weldaren.dgsandroidcfg;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weldaren.dgsandroidcfg.library.DGS;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Launcher screen. It lists the detectors that a BLE scan finds, connects to the one tapped, reads
 * its version and settings, then opens InfoPage. It also holds the state that every screen shares.
 */
public class MainActivity extends AppCompatActivity {
  public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  private static final int REQUEST_ENABLE_BT = 1;

  public static DGS myDGS;
  public static volatile boolean read_pause = false;
  public static boolean offline = false;
  public static float size_scale = 1;
  public static SharedPreferences mSettings;
  public static Permission tPermission;
  /**
   * The reply that the next read should bring. The BLE callback parses the reply by it and then
   * sets COMPLETE, which the reading threads wait for.
   */
  public static volatile RX_pack State_pack = RX_pack.COMPLETE;

  public enum Permission { UnAuth, User, Admin }

  public enum RX_pack { COMPLETE, VERSION, NET, PARAM1, UNIT, STATE, CONC_MG, ADC, WRITE_OK }

  private final List<BluetoothDevice> devices = new ArrayList<>();
  private ArrayAdapter<String> deviceNames;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    mSettings = getSharedPreferences("settings", MODE_PRIVATE);
    // InfoPage's text sizes are made for a screen 360 dp wide.
    size_scale = getResources().getConfiguration().screenWidthDp / 360f;
    // StartPassword saves the password under "password".
    tPermission = permissionOf(mSettings.getString("password", ""), StartPassword.phoneId(this));

    deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = findViewById(R.id.devices);
    list.setAdapter(deviceNames);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap means a live session; OfflineOpen sets the flag true instead, to open InfoPage
        // with no detector.
        offline = false;
        // position indexes devices, which the scan callback grows in step with deviceNames, so the
        // row tapped and the device match.
        devices.get(position).connectGatt(MainActivity.this, false, gattCallback);
      }
    });

    // The answer is not awaited; the scan below starts whatever the user chooses.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    // When Bluetooth is off the user is asked to turn it on, and the scan starts only from
    // onActivityResult after a yes; a refusal leaves the list empty.
    if (bluetoothAdapter().isEnabled()) startScan();
    else startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) startScan();
  }

  public void OfflineOpen(View view) {
    offline = true;
    startActivity(new Intent(this, InfoPage.class));
  }

  private BluetoothAdapter bluetoothAdapter() {
    return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
  }

  private void startScan() {
    bluetoothAdapter().getBluetoothLeScanner().startScan(new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // A scan reports the same detector many times. BluetoothDevice equality is by address, so
        // contains drops the repeats and each detector is listed once.
        if (!devices.contains(device)) {
          devices.add(device);
          deviceNames.add(device.getName() + "\n" + device.getAddress());
        }
      }
    });
  }

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Only a new connection starts service discovery; other state changes are ignored here.
      if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // Replaces any earlier myDGS, so the screens talk to the last detector whose services were
      // found.
      myDGS = new DGS(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID));
      myDGS.sTypeDetector = gatt.getDevice().getName();
      // The reads run here, in order, on their own thread. Their sleeps and polling then hold
      // neither the main thread nor this callback, and onCharacteristicRead has to run to end each
      // wait.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // Each awaitReply takes at least one second, so InfoPage opens more than 4 s after the
            // services are found.
            myDGS.readVersion();
            awaitReply(RX_pack.VERSION);
            myDGS.reqMBadr();
            awaitReply(RX_pack.NET);
            myDGS.reqParam();
            awaitReply(RX_pack.PARAM1);
            myDGS.reqUnit();
            awaitReply(RX_pack.UNIT);
          } catch (InterruptedException e) {
            // An interrupted start-up leaves InfoPage unopened and read_pause as it was.
            return;
          }
          // BackToBLE left reading paused.
          read_pause = false;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Posted to the main thread, since activities are started from there.
              startActivity(new Intent(MainActivity.this, InfoPage.class));
            }
          });
        }
      }).start();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Which parser runs depends only on State_pack at the moment the reply arrives.
      byte[] reply = characteristic.getValue();
      switch (State_pack) {
        case VERSION: myDGS.parseVersion(reply); break;
        case NET: myDGS.parseMBadr(reply); break;
        case PARAM1: myDGS.parseParam(reply); break;
        case UNIT: myDGS.parseUnit(reply); break;
        case STATE: myDGS.state = myDGS.parsereqINT(reply); break;
        // Also copies mg_conc into conc, so conc follows the mg reading.
        case CONC_MG: myDGS.parsereqMGconc(reply); myDGS.conc = myDGS.mg_conc; break;
        case ADC: myDGS.parseADC(reply); break;
        case WRITE_OK: myDGS.MB.check_write(reply); break;
      }
      // COMPLETE is set for every reply, even one that came with State_pack already COMPLETE and
      // so was not parsed; this is what releases the polling loop.
      State_pack = RX_pack.COMPLETE;
    }
  };

  /** As the screens read: the reply expected, a pause for the detector, the read, the wait. */
  private static void awaitReply(RX_pack expected) throws InterruptedException {
    // State_pack has to be set before startRead so that the callback parses the reply by it,
    // however soon the reply comes.
    State_pack = expected;
    Thread.sleep(1000);
    myDGS.startRead();
    // There is no timeout: the loop ends only when a reply arrives or the thread is interrupted.
    while (State_pack != RX_pack.COMPLETE) {
      Thread.sleep(10);
    }
  }

  /**
   * A licence check: the level whose access code for this phone's ID the password is, else
   * UnAuth. The code is the first 8 hex digits, upper case, of the SHA-256 digest of the ID, ":"
   * and the level's name.
   */
  static Permission permissionOf(String password, String phoneId) {
    // Tries User, then Admin, in enum order; UnAuth has no code of its own.
    for (Permission level : Permission.values()) {
      if (level == Permission.UnAuth) continue;
      try {
        // For ID X and level Admin, the digest input is the UTF-8 bytes of X followed by ":Admin".
        byte[] d = MessageDigest.getInstance("SHA-256").digest((phoneId + ":" + level.name()).getBytes("UTF-8"));
        // %02X prints a byte as its unsigned value, so a byte of -1 gives "FF", and four bytes
        // give 8 characters. The comparison is case-sensitive, so a lower-case entry never
        // matches, and an empty password never matches either.
        if (password.equals(String.format("%02X%02X%02X%02X", d[0], d[1], d[2], d[3]))) return level;
      } catch (Exception e) {
        // Every Java platform must provide SHA-256 and UTF-8, so this is not expected to happen.
        throw new IllegalStateException(e);
      }
    }
    // Reached for an empty or unmatched password.
    return Permission.UnAuth;
  }
}
