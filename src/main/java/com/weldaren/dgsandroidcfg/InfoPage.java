/*
 * Main screen for a connected detector: it shows identity fields once, then keeps the
 * concentration, alarm icons and link status current from two loops that share MainActivity state.
 * DynRead's thread polls the device in three rounds: state, mg concentration and ADC. Each round
 * sends a request, sets MainActivity.State_pack to the expected reply, waits 1.3 s, starts the
 * read and spins until State_pack reads COMPLETE. The fon_val timer redraws from myDGS every 2.5 s
 * and counts its ticks in connToDev, which the reader zeroes after each state reply; a count of 4
 * restarts the reader. MainActivity.read_pause makes both loops skip their work: child screens set
 * it, and onActivityResult clears it on RESULT_CANCELED.
 */
package com.weldaren.dgsandroidcfg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weldaren.dgsandroidcfg.Configpages.Config;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class InfoPage extends AppCompatActivity {
  /**
   * One request code serves all child screens; onActivityResult ignores it and looks only at the
   * result code.
   */
  private static final int REQUEST_CHILD_SCREEN = 0;
  TextView zavod;
  TextView datchik;
  TextView gas;
  TextView versia;
  TextView conc;
  TextView edizm;
  TextView connection;

  ImageButton Limit1;
  ImageButton Limit2;
  ImageButton Alert;
  ImageButton SMode;    //Режим сервиса импобаттон


  Intent intentCalib;
  /**
   * Counts timer ticks since the last state reply; fon_val maps the count to the link text.
   */
  int connToDev=0;

  public static Timer timer;
  Thread reader;    // the reader thread that DynRead started last

  Uri uri;   //Для картинок

  /**
   * Indexed by bit number in showToast, so bit i of the state word is described by States[i].
   */
  String[] States;  //Массив состояний для расшифровки

  /**
   * Set by the reader on any exception other than an interrupt. While it is true, fon_val shows
   * the error text.
   */
  boolean  FatalError=false;    //Фатальная ошибка потока

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //Контекст и вид
    super.onCreate(savedInstanceState);
    setContentView(R.layout.infopage);
    States = getResources().getStringArray(R.array.StatesARR);  //Подгружается массив текстовок

    // Each listed view's current pixel size is multiplied by MainActivity.size_scale: for example,
    // 40 px with a scale of 1.5 becomes 60 px.
    int [] scaledTextIDs={R.id.tzavod,R.id.tdatchik, R.id.tgaz, R.id.tprosh, R.id.tconc, R.id.tedizm, R.id.tconnect,
    R.id.lab1,R.id.lab2,R.id.lab3, R.id.lab4, R.id.lab6};

    zavod=findViewById(R.id.tzavod);
    datchik=findViewById(R.id.tdatchik);
    gas=findViewById(R.id.tgaz);
    versia=findViewById(R.id.tprosh);
    conc=findViewById(R.id.tconc);
    edizm=findViewById(R.id.tedizm);
    connection=findViewById(R.id.tconnect);

    //Масштабируем текст на инфо-странице
    for (int i=0; i<scaledTextIDs.length; i++) {
      TextView textView = findViewById(scaledTextIDs[i]);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * MainActivity.size_scale );
    }


    Limit1=findViewById(R.id.imLim1);
    Limit2=findViewById(R.id.imLim2);
    Alert=findViewById(R.id.imAvr);
    SMode=findViewById(R.id.imSMode);

    /**
     * РАБОТА В НОРМАЛЬНОМ РЕЖИМЕ
     */

    if(!MainActivity.offline) {
      // Identity fields are read once here, and only the concentration and unit are refreshed by
      // the timer. Offline, neither loop starts and the layout text stays.
      zavod.setText("" + MainActivity.myDGS.zavod_number);
      gas.setText(MainActivity.myDGS.sGaz);
      datchik.setText(MainActivity.myDGS.sTypeDetector);
      versia.setText(MainActivity.myDGS.hard_version);
      edizm.setText("" + MainActivity.myDGS.sUnit);

      DynRead();
      fon_val();
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The switch is on resultCode, so any child that finishes with RESULT_CANCELED resumes
    // polling, whichever screen it was.
    switch (resultCode){
      case(RESULT_CANCELED):{
        MainActivity.read_pause=false;
      }
    }
  }

  public void ConfigOpen(View view) {
    Toast toast_reading = Toast.makeText(getApplicationContext(), getString(R.string.params_reading), Toast.LENGTH_SHORT);
    toast_reading.setGravity(Gravity.CENTER, 0, 0);
    toast_reading.show();
    Intent intent = new Intent(this,Config.class);
    // Polling stays paused while Config is open and resumes only through onActivityResult.
    MainActivity.read_pause=true;
    startActivityForResult(intent,REQUEST_CHILD_SCREEN);
  }

  public void GraphicOpen(View view) {
    // Polling is left running here, because the chart's timer skips its samples while read_pause
    // is set.
    Intent intent = new Intent(this,Graphics.class);
    startActivityForResult(intent,REQUEST_CHILD_SCREEN);
  }

  public void BackToBLE(View view) {
    // Reading stays paused after this screen closes; onDestroy then stops the reader and the
    // timer.
    MainActivity.read_pause=true;
    finish();
  }

  public void Calibrate(View view) {
    intentCalib = new Intent(this,Calib.class);  //Intent для вызова окна калибровки
    MainActivity.read_pause=false;
    // Unauthorised users are refused only when online. Offline, the calibration screen opens
    // without a check or a dialog.
    if((MainActivity.tPermission == MainActivity.Permission.UnAuth) && !MainActivity.offline){
      Toast toast_reading = Toast.makeText(getApplicationContext(),getString(R.string.PermisDenied),  Toast.LENGTH_SHORT);
      toast_reading.show();
    }
    else {
      if (!MainActivity.offline) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        adb.setMessage(getString(R.string.calibrate_edit_tok))
                .setTitle(getString(R.string.confirm_act))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Register 3 is set to 128 before Calib opens, the same write Calib makes at
                    // the start of each calibration.
                    MainActivity.myDGS.ServiceMode = true;
                    MainActivity.myDGS.writereg((short) 3, (short) 128);
                    startActivity(intentCalib);
                    dialog.cancel();
                  }
                });
        adb.create().show();
      } else startActivity(intentCalib);
    }
  }

  public void InfoOpen(View view) {
    Intent intent = new Intent(this,Info.class);
    MainActivity.read_pause=true;
    startActivityForResult(intent,REQUEST_CHILD_SCREEN);
  }

  public void DynRead(){
//ЧТЕНИЕ ДИНАМИЧЕСКИХ ПАРАМЕТРОВ
      Runnable Read_Dyn_Param = new Runnable() {
          @Override
          public void run() {
            try {
              // The interrupt flag is checked once per outer pass, and an interrupt during any
              // sleep leaves the loop through InterruptedException. While paused, the outer loop
              // repeats without sending anything.
              while (!Thread.currentThread().isInterrupted()) {
                if (!MainActivity.read_pause) {
                    Log.d("Чтение параметров","Читаю");
                    // Round 1 calls req2ireg with 262 and expects a STATE reply. State_pack is set
                    // after the request but before the wait and startRead.
                    MainActivity.myDGS.req2ireg((short) 262);
                    MainActivity.State_pack= MainActivity.RX_pack.STATE;
                    Thread.sleep(1300);
                    MainActivity.myDGS.startRead();
                  // Nothing in this loop sets COMPLETE. If the device never answers, the thread
                  // waits here until DynRead or onDestroy stops it, and the timer's connToDev count
                  // shows the link as lost.
                  while(MainActivity.State_pack != MainActivity.RX_pack.COMPLETE){     //ЖДЁМ завершения приема
                    Thread.sleep(10);
                  }
                  // Reset once the state reply completes. The timer counts up from here, so the
                  // link still shows as connected for three ticks (7.5 s) without another reset.
                  connToDev=0;
                  Log.d("Чтение параметров","Прочитал");

                    // Rounds 2 and 3 follow the same pattern of send, mark, wait, read and spin,
                    // for the mg concentration and then the ADC value.
                    MainActivity.myDGS.reqMGconc();
                    MainActivity.State_pack= MainActivity.RX_pack.CONC_MG;
                    Thread.sleep(1300);
                    MainActivity.myDGS.startRead();
                  while(MainActivity.State_pack != MainActivity.RX_pack.COMPLETE){     //ЖДЁМ завершения приема
                    Thread.sleep(10);
                  }
                    MainActivity.myDGS.reqADC();
                    MainActivity.State_pack= MainActivity.RX_pack.ADC;
                    Thread.sleep(1300);
                    MainActivity.myDGS.startRead();
                  while(MainActivity.State_pack != MainActivity.RX_pack.COMPLETE){     //ЖДЁМ завершения приема
                    Thread.sleep(10);
                  }
                }
              }
            }
            catch (InterruptedException e) { }    // stopped by DynRead or onDestroy
            catch (Exception e) { FatalError=true;}
          }
      };
    // Cleared before the new thread starts, so a restart hides the previous error. The previous
    // thread is stopped first, so only one reader runs.
    if (reader != null) reader.interrupt();
    FatalError=false;
    // reader always holds the newest thread, so the next restart and onDestroy interrupt the one
    // that is running.
    reader = new Thread(Read_Dyn_Param);
    reader.start();
  }

  @Override
  protected void onDestroy() {
    // Offline, neither was started.
    if (reader != null) {
      reader.interrupt();
      timer.cancel();
    }
    super.onDestroy();
  }

  private void fon_val(){                  //ОБНОВЛЕНИЯ ДАННЫХ
    timer=new Timer();
    TimerTask task=new TimerTask() {
      @Override
      public void run() {

        runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // Everything below, including the link counter, is skipped while paused,
                          // so a pause also freezes connToDev.
                          if(!MainActivity.read_pause) {
                            NumberFormat ft = NumberFormat.getInstance();
                            // Shows exactly iDiskret fraction digits, padded with zeros: with 2, a
                            // reading of 5 shows as 5.00.
                            ft.setMaximumFractionDigits(MainActivity.myDGS.iDiskret);
                            ft.setMinimumFractionDigits(MainActivity.myDGS.iDiskret);
                            ft.setGroupingUsed(false);
                            conc.setText(ft.format(MainActivity.myDGS.conc));    //Показать концентрацию !!!
                            edizm.setText(""+MainActivity.myDGS.sUnit);
                            //Устанавливаем изображения на кнопках сигнализаций

                            //ЛИМИТ1
                            if((MainActivity.myDGS.state & 0x02)>0){
                              // A set bit 0x02 picks the lit threshold-1 image, and bit 0x04 does
                              // the same for threshold 2 below. The URIs name drawables in this
                              // package.
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/lim12");
                              Limit1.setImageURI(uri);
                            }
                            else{
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/lim1");
                              Limit1.setImageURI(uri);
                            }
                            //ЛИМИТ2
                            if((MainActivity.myDGS.state & 0x04)>0){
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/lim22");
                              Limit2.setImageURI(uri);
                            }
                            else{
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/lim2");
                              Limit2.setImageURI(uri);
                            }
                            //ОБЩАЯ АВАРИЯ
                            if((MainActivity.myDGS.state==128)|(MainActivity.myDGS.state==0)){
                              // The general alarm icon stays normal only when the state is exactly
                              // 0 or exactly 128. Any other value lights it; for example, 0x82,
                              // with threshold 1 set, does.
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/avr");
                              Alert.setImageURI(uri);
                            }
                            else{
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/avr2");
                              Alert.setImageURI(uri);
                            }
                            //РЕЖИМ СЕРВИСА
                            if((MainActivity.myDGS.state & 0x80) == 0){
                              // The service icon follows bit 0x80 alone, whatever the other bits
                              // are.
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/srv");
                              SMode.setImageURI(uri);
                            }
                            else{
                              uri = Uri.parse("android.resource://com.weldaren.dgsandroidcfg/drawable/srv2");
                              SMode.setImageURI(uri);
                            }
                            //Счётчик циклов без ответа устройства
                            connToDev++;
                            // Trace with no replies: ticks 1 to 3 show connected, and tick 4
                            // restarts the reader without changing the text. Ticks 5 and 6 show
                            // disconnected, and tick 7 sets the count back to 3 while the text
                            // stays red. The next tick is therefore 4 again, so the reader
                            // restarts every 4 ticks, which is 10 s.
                            if(connToDev < 4) {
                              connection.setText(getString(R.string.small_conn));
                              connection.setTextColor(Color.rgb(180,255,180));//красим название в зелёный
                            }else if(connToDev==4){
                                    DynRead();
                                  }
                                  else if(connToDev==7) connToDev=3;
                                    else{
                                    connection.setText(getString(R.string.small_disconn));
                                    connection.setTextColor(Color.rgb(255,50,50));//красим название в красный
                                  }
                            // Checked after the counter, so the error text wins for that tick
                            // whatever the counter chose.
                            if(FatalError) {
                              connection.setText(getString(R.string.small_errcon));
                              connection.setTextColor(Color.rgb(255,180,180));
                            }
                          }
                          }
                      }
                    );
      }
    };
    // First tick after 3 s, then every 2.5 s; this sets the time scale of connToDev.
    timer.scheduleAtFixedRate(task,3000,2500);
  }

  public void showToast(View view){
    int state;
    String rasshifr = "";  //Расшифровка состояния
    boolean check=false;
    // Offline, the state is taken as 0, so the dialog message is empty.
    if(!MainActivity.offline) state=MainActivity.myDGS.state;
    else state=0;

    // Walks all 32 bits from the lowest: for example, state 0x06 lists States[1] and then
    // States[2]. Each set bit needs a matching entry in States, or the index is out of range.
    for(int i=0; i<32; i++) {
      check=((state&0x0001) >0);
      if(check) rasshifr = rasshifr + "\u2022 " + States[i] + ",\n\n";
      state=state>>1;
    }
    AlertDialog.Builder adb=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
    adb.setMessage(rasshifr).setTitle(getString(R.string.state_dev));
    adb.create().show();
  }

  public void showLim1(View view){           //Описание  Первого порога
    String BuildString = getString(R.string.alarm1_desc);
    if(!MainActivity.offline){
      // Offline or with bit 0x02 clear, the toast shows the threshold description; with the bit
      // set, it shows the triggered text.
      if((MainActivity.myDGS.state & 0x02)>0) BuildString = getString(R.string.tresh1_run);
    }
    Toast toast_lim1 = Toast.makeText(getApplicationContext(), BuildString, Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
  }

  public void showLim2(View view){            //Описание  Второго порога
    String BuildString = getString(R.string.alarm2_desc);
    if(!MainActivity.offline){
      if((MainActivity.myDGS.state & 0x04)>0) BuildString = getString(R.string.tresh2_run);
    }
    Toast toast_lim1 = Toast.makeText(getApplicationContext(), BuildString,  Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
  }

  public void showConc(View view){            //Описание  Концентрации
    Toast toast_lim1 = Toast.makeText(getApplicationContext(), getString(R.string.toast_conc),  Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
  }

  public void showServ(View view){            //Описание  Сервис-режима
    Toast toast_lim1 = Toast.makeText(getApplicationContext(), getString(R.string.toast_service),  Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
  }

  public void showDB(View view){            //Описание  Подключения к БД
    Toast toast_lim1 = Toast.makeText(getApplicationContext(), getString(R.string.Server_conn),  Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
  }

  public void workMode(View view){    //На рабочий режим
    if(!MainActivity.offline) {
      // Register 3 is written with 0, the reverse of the 128 written before calibration.
      // read_pause is cleared at the end of this method whether or not the write happened.
      MainActivity.read_pause = true;
      MainActivity.myDGS.writereg((short) 3, (short) 0x0000);
    }

    Toast toast_lim1 = Toast.makeText(getApplicationContext(), getString(R.string.toast_to_work),  Toast.LENGTH_SHORT);
    toast_lim1.setGravity(Gravity.CENTER, 0, 0);
    toast_lim1.show();
    MainActivity.read_pause = false;
  }
}
