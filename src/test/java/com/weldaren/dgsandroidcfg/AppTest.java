/*
 * Base of the app tests: each test drives real activities under Robolectric while the app's own
 * threads run in real time. Screens are built from the intents the app starts, and their
 * controllers are kept so that close can take a screen down as back would. Time moves through
 * pass, which sleeps for the threads and then advances the paused main looper by the same span.
 * The @After hook cancels the timers, unlinks the GATT and resets the shared statics, so one
 * test's threads do not run into the next.
 */
package com.weldaren.dgsandroidcfg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.weldaren.dgsandroidcfg.device.DetectorStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app as its user would: the phone's own state, the start, a tap on a detector. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected final Application app = RuntimeEnvironment.getApplication();
  /**
   * Static, so close finds any screen a test opened; it is cleared after each test.
   */
  private static final Map<Activity, ActivityController<?>> opened = new HashMap<>();

  protected MainActivity start() {
    // Set before MainActivity is built, because its onCreate reads the ID through
    // StartPassword.phoneId to work out tPermission.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Each call builds a fresh MainActivity, whose onCreate reads the saved password again, so
    // tPermission is recomputed each time.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Taps the first detector listed and opens InfoPage once the start-up reads are done. */
  protected InfoPage connect(MainActivity main) throws InterruptedException {
    ListView list = main.findViewById(R.id.devices);
    list.performItemClick(list.getChildAt(0), 0, 0);
    // InfoPage is started only after the four start-up reads, which take over 4 s.
    waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
    return open(InfoPage.class, main);
  }

  protected DetectorStandIn detector() {
    return new DetectorStandIn("ДГС-2", "00:11:22:33:44:55");
  }

  /** Builds the activity that from started last. */
  protected static <T extends Activity> T open(Class<T> type, Activity from) {
    // getNextStartedActivity takes the intent off the queue, so each started screen can be opened
    // once.
    Intent intent = shadowOf(from).getNextStartedActivity();
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    opened.put(controller.get(), controller);
    return controller.get();
  }

  /** Leaves a screen that open built, as back does: it pauses, stops and is destroyed. */
  protected static void close(Activity screen) {
    // Only screens built by open are in the map.
    opened.remove(screen).pause().stop().destroy();
  }

  /** Lets ms pass for the app's threads, then for the main looper. */
  protected static void pass(long ms) throws InterruptedException {
    Thread.sleep(ms);
    // The sleep alone runs nothing on the paused main looper; idleFor moves its clock on by ms and
    // runs the tasks that fall due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Lets time pass until done holds, 30 s at most. */
  protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
    // 300 × 100 ms gives 30 s. On timeout it returns quietly, so callers assert the condition
    // afterwards.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) pass(100);
  }

  protected static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs what the click posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Ends the reading threads: they stop at their next request to the unlinked detector. */
  @After
  public void stopReading() throws InterruptedException {
    opened.clear();
    // Cancelling the timers stops new reads from being scheduled.
    if (InfoPage.timer != null) InfoPage.timer.cancel();
    if (Graphics.timer != null) Graphics.timer.cancel();
    if (MainActivity.myDGS != null) MainActivity.myDGS.mBluetoothGatt = null;
    MainActivity.read_pause = false;
    // Ends any poll that waits for COMPLETE, as MainActivity.awaitReply does, and lets the next
    // test start from COMPLETE.
    MainActivity.State_pack = MainActivity.RX_pack.COMPLETE;
    // 1.5 s is longer than the 1 s pause that comes before each read, so every thread reaches its
    // next request within it.
    Thread.sleep(1500);
  }
}
