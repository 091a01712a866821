/*
 * Checks the access level worked out at start-up, and StartPassword's two actions: saving a
 * password and mailing a request for one. Each test starts MainActivity through AppTest.start,
 * whose onCreate turns the saved password and the phone's ID into tPermission.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.Configpages.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccessTest extends AppTest {

  /**
   * Builds StartPassword by itself, with no intent from another screen.
   */
  private static StartPassword passwordScreen() {
    return Robolectric.buildActivity(StartPassword.class).setup().get();
  }

  @Test
  public void wrongOrEmptyPasswordStartsUnauthorisedWithTab1WriteHidden() throws Exception {
    // Only built and not kept: the test needs a detector to connect to, not the object.
    detector();
    MainActivity main = null;
    for (String password : new String[]{"", "1234ABCD"}) {
      // commit writes before it returns, so the start() below reads the new value. An empty
      // password and a wrong code must both give UnAuth.
      app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("password", password).commit();
      main = start();
      assertEquals(MainActivity.Permission.UnAuth, MainActivity.tPermission);
    }
    InfoPage info = connect(main);
    info.ConfigOpen(null);
    // 4 s for InfoPage's reading to pause, as ConfigTest's openConfig also waits.
    pass(4000);
    Config config = open(Config.class, info);
    // At UnAuth, tab 1's write button is hidden but keeps its space in the layout.
    assertEquals(View.INVISIBLE, config.findViewById(R.id.writeCom).getVisibility());
  }

  @Test
  public void savedPasswordIsWhatTheNextStartReads() {
    start();
    StartPassword screen = passwordScreen();
    ((EditText) screen.findViewById(R.id.ePassword)).setText("1234ABCD");
    // ConnectOpen saves the field and tells the user that the change takes effect after a restart.
    screen.ConnectOpen(null);
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(screen.getString(R.string.changes_restart), message.getText().toString());

    start();
    // The saved code is not the one for this phone's ID, so the new start still gives UnAuth,
    // while the field shows what was saved.
    assertEquals(MainActivity.Permission.UnAuth, MainActivity.tPermission);
    assertEquals("1234ABCD", ((EditText) passwordScreen().findViewById(R.id.ePassword)).getText().toString());
  }

  @Test
  public void passwordRequestNeedsEveryFieldAndMailsThePhoneId() {
    start();
    StartPassword screen = passwordScreen();
    EditText name = screen.findViewById(R.id.eFull);
    EditText company = screen.findViewById(R.id.eComp);
    // A typed newline works as "next field": it is dropped and focus moves on to the company
    // field.
    name.setText("Иванов И.И.\n");
    assertEquals("Иванов И.И.", name.getText().toString());
    assertTrue(company.hasFocus());
    company.setText("ООО Газ");
    // With the phone number still empty, the request is refused with a toast and no activity is
    // started.
    screen.smsSend(null);
    assertEquals(screen.getString(R.string.Fill_all), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(screen).peekNextStartedActivity());

    ((EditText) screen.findViewById(R.id.ePhone)).setText("+7 900 000-00-00");
    screen.smsSend(null);
    // The started activity wraps the ACTION_SEND mail in its EXTRA_INTENT.
    Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The body holds the name and company, then the phone number, then a fixed request line that
    // ends with the ID. Here the ID is the first 12 characters of the ANDROID_ID that start()
    // sets.
    assertEquals("Иванов И.И., ООО Газ\n+7 900 000-00-00\nЗапрос доступа к DGS Android. ID: a1b2c3d4e5f6",
        mail.getStringExtra(Intent.EXTRA_TEXT));
  }
}
