/*
 * Runs the whole app under Robolectric with native graphics. It sets the phone's ID, permission
 * and Bluetooth state, builds two DetectorStandIn objects with their registers, starts
 * MainActivity, taps one listed detector and then drives InfoPage by hand. Time passes in two ways
 * that the loops alternate: real sleeps for the app's reading threads, and idling of the main
 * looper for posted UI work. The output goes to standard out and one PNG file.
 */
package com.weldaren.dgsandroidcfg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: boots the app from its manifest with two stand-in detectors near, taps the one that
 * -Ddetector names (1 or 2), prints what InfoPage then shows and saves the screen as
 * target/infopage.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    // The phone's own state: an ID, and Bluetooth and location allowed by its user.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
    // Granted up front, so MainActivity's permission check passes and it makes no request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // With Bluetooth enabled, MainActivity scans at once instead of asking the user to turn it on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    DetectorStandIn first = new DetectorStandIn("ДГС-2 H2S", "00:11:22:33:44:01");
    first.holding[4] = 0x0133;                   // step 10, H2S, unit %НКПР
    first.holding[21] = 1201;                    // serial number
    first.input[0x103] = 0x0102;                 // version 1.2.300
    first.input[0x104] = 300;
    first.setConcentration(125);
    DetectorStandIn second = new DetectorStandIn("ДГС-2 NO2", "00:11:22:33:44:02");
    second.holding[4] = 0x0296;                  // step 100, NO2, unit мг/м3
    second.holding[21] = 2402;
    second.input[0x103] = 0x0203;
    second.input[0x104] = 7;
    second.setConcentration(4250);
    second.setState(0x82);

    // setup takes MainActivity through create, start and resume, which starts the scan.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = main.findViewById(R.id.devices);
    for (int i = 0; i < list.getCount(); i++) System.out.println("Found: " + list.getItemAtPosition(i));
    // -Ddetector=2 gives index 1, the second row; with no property set, the first row is tapped.
    int tap = Integer.parseInt(System.getProperty("detector", "1")) - 1;
    list.performItemClick(list.getChildAt(tap), tap, tap);
    // The start-up reads run on MainActivity's worker thread, and their last step posts
    // startActivity to the main looper. The loop therefore sleeps for the thread and idles the
    // looper until an intent appears.
    while (shadowOf(main).peekNextStartedActivity() == null) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Built from the very intent that MainActivity started.
    InfoPage info = Robolectric.buildActivity(InfoPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
    // InfoPage's first refresh comes 3 s after it opens; its poll takes 3.9 s.
    for (int i = 0; i < 90; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Each line prints the view's resource entry name and then its text, such as "tconc: …".
    for (int id : new int[]{R.id.tdatchik, R.id.tzavod, R.id.tgaz, R.id.tprosh, R.id.tconc, R.id.tedizm, R.id.tconnect}) {
      TextView view = info.findViewById(id);
      System.out.println(info.getResources().getResourceEntryName(id) + ": " + view.getText());
    }
    View screen = info.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // PNG is lossless, so the quality argument of 100 has no effect on it.
    try (FileOutputStream out = new FileOutputStream("target/infopage.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved: target/infopage.png");
    // Sets the shared read_pause flag on the way out; Start has no @After hook like AppTest's.
    MainActivity.read_pause = true;
  }
}
