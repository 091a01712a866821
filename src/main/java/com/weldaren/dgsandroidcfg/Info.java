/*
 * Fills one text view with the app name and the build's version name from BuildConfig on one line,
 * then a blank line and the info_text string.
 */
package com.weldaren.dgsandroidcfg;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen: the app's name, its version and what it does.
 */
public class Info extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
    TextView text = findViewById(R.id.info_text);
    text.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + "\n\n" + getString(R.string.info_text));
  }
}
