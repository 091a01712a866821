/*
 * Lets the user enter an access code and request one by email. onCreate binds the views, restores
 * the saved code from MainActivity.mSettings into the password field, and shows the ID returned by
 * phoneId. ConnectOpen saves the typed code under the "password" key and in the static yPassword,
 * then shows a dialog saying a restart is needed. smsSend checks that name, company and phone are
 * filled and opens an email chooser with those details and the ID. Text watchers turn Enter into a
 * move from name to company to phone.
 */
package com.weldaren.dgsandroidcfg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class StartPassword extends AppCompatActivity {
    EditText ePassword, eFull, ePhone, eCompany;
    TextView idDev;
    Button bConfirm;
    String macAddress;
    /**
     * SharedPreferences key under which the entered code is stored in MainActivity.mSettings.
     */
    public String PASSWORD_SETTINGS = "password";
    /**
     * Static, so the last loaded or entered code lives on for the whole process, not only for one
     * instance of this activity.
     */
    public static String yPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_password);

        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ePassword = findViewById(R.id.ePassword);
        eFull = findViewById(R.id.eFull);
        ePhone = findViewById(R.id.ePhone);
        eCompany = findViewById(R.id.eComp);
        idDev = findViewById(R.id.id_device2);
        bConfirm=findViewById(R.id.butReq);

        SetListnersForEditText();

        // MainActivity.mSettings must already be set when this activity starts; with nothing
        // saved, the field shows an empty string.
        yPassword = MainActivity.mSettings.getString(PASSWORD_SETTINGS, "");
        ePassword.setText(yPassword);
        macAddress = phoneId(this);
        idDev.setText(macAddress);
    }

    /**
     * The phone's ID, shown on screen, sent in the request and bound into the access code. This
     * secure setting may return null, so a fallback follows.
     */
    public static String phoneId(Context context) {
        // Read through the application context; the result is null when the setting is absent.
        String macAddress = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "bluetooth_address");
        if(macAddress == null) {
            String mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An ANDROID_ID longer than 12 characters is cut to its first 12 (16 characters in, 12
            // out); a shorter one is replaced by the fixed string below.
            if(mDeviceId.length() > 12) macAddress = mDeviceId.substring(0,12);
            else macAddress = "00:EC:AA:AA:20:19";
        }
        return macAddress;
    }

    // Кнопка Подключиться
    public void ConnectOpen(View v) {
        yPassword = ePassword.getText().toString();

        SharedPreferences.Editor editor = MainActivity.mSettings.edit();
        editor.putString(PASSWORD_SETTINGS, yPassword);
        // commit writes synchronously, so the code is stored before the dialog appears; its
        // boolean result is ignored.
        editor.commit();

        // The dialog only informs the user; nothing is restarted here, and its single OK button
        // just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(getString(R.string.changes_restart))
                .setTitle(R.string.code_complete)
                .setCancelable(false)
                .setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void smsSend(View v) {
        // This text, with the ID, goes into the email body, while the subject line uses a fixed
        // string.
        String Subject = "Запрос доступа к DGS Android. ID: " + macAddress;
        String Phone = ePhone.getText().toString();
        String Comp = eCompany.getText().toString();
        String FullName = eFull.getText().toString();
        // The product is 0 when any field is empty, e.g. lengths 5, 0 and 7 give 0.
        if(Phone.length()*Comp.length()*FullName.length() == 0) { // Не все заполнено
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Fill_all), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // Body layout: "name, company" on the first line, the phone on the second, then the
            // text with the ID.
            String ss = FullName + ", " + Comp + "\n" + Phone + "\n" + Subject;
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ДГС BLE Android: запрос пароля");
            emailIntent.putExtra(Intent.EXTRA_TEXT, ss);
            // The message/rfc822 type makes the chooser offer apps that handle email messages.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email_clien)));
        }
    }

    /**
     * Each watcher checks only the last character: a trailing newline is removed, and for name and
     * company, focus then moves to the next field. A newline typed mid-text stays.
     */
    public void SetListnersForEditText() {
        // Полю "ФИО" требуется Enter
        eFull.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s != null && s.length() > 0) {
                    if(s.charAt(s.length()-1) == '\n') {
                        // delete already edits the Editable in place, and both that and setText
                        // fire the watcher again. The nested call finds no trailing newline and
                        // stops.
                        eFull.setText(s.delete(s.length() -1, s.length()));
                        eCompany.requestFocus();
                    }

                }
            }
        });
        // Полю "Компания" требуется Enter
        eCompany.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s != null && s.length() > 0) {
                    if(s.charAt(s.length()-1) == '\n') {
                        eCompany.setText(s.delete(s.length() -1, s.length()));
                        // Company passes focus to phone, completing the name, company, phone
                        // order.
                        ePhone.requestFocus();
                    }

                }
            }
        });
        // Полю "Телефон" требуется Enter
        ePhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s != null && s.length() > 0) {
                    if(s.charAt(s.length()-1) == '\n') {
                        // Phone is the last field, so the newline is only removed and focus stays.
                        ePhone.setText(s.delete(s.length() -1, s.length()));
                    }

                }
            }
        });
    }
}
