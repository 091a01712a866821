/*
 * Runs the two calibrations of the connected detector, zero and span, by writing command codes to
 * registers through MainActivity.myDGS, and shows live concentration and ADC readings while it
 * does. Zero calibration takes two presses of one button, tracked by Calib_Step: the first press
 * sets register 3 to 128 and sends the zero code, and the second sends the save code, then clears
 * register 12 after 3 s. Span calibration runs as one timed sequence on a background thread and
 * returns to the UI thread through the main looper. Both sequences set MainActivity.read_pause,
 * which the fon_val timer checks before each refresh. When MainActivity.offline is set, no click
 * handler or timer is installed.
 */
package com.weldaren.dgsandroidcfg;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class Calib extends AppCompatActivity {

  private TextView conc;
  private EditText conc_range;
  private TextView acp;

  private Button bCalib_zero;
  private Button bCalib_range;
  private TextView state_calib;
  private ProgressBar pb_calib;

  /**
   * Command values written to register 12: the zero code starts zero calibration, the conc code
   * starts calibration against the entered concentration, and the save code stores the result.
   * Both sequences write 0 to the register afterwards.
   */
  public int CODE_CALIB_ZERO = 6237;
  public int CODE_CALIB_CONC = 25796;
  public int CODE_CALIB_SAVE = 29332;

  /**
   * Set to true only by the delayed dialog runnable. While it is false, the next zero press starts
   * calibration; once it is true, the next press applies and saves.
   */
  private boolean   Calib_Step=false;   // КОГДА КАЛИБРОВСЧИК В ОЖИДАНИИ ПРИМЕНЕНИЯ

  private Timer timer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //Контекст и вид
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calib);

    //Все внедрения объектов
    conc=findViewById(R.id.tek_conc);
    conc_range=findViewById(R.id.conc_range);
    acp=findViewById(R.id.tek_ACP);
    bCalib_zero=findViewById(R.id.calib_zero);
    bCalib_range=findViewById(R.id.calib_range);
    state_calib=findViewById(R.id.state_calib);
    pb_calib=findViewById(R.id.pbCalib);

    pb_calib.setVisibility(View.INVISIBLE);
    state_calib.setVisibility(View.INVISIBLE);

    // Offline, the buttons get no listeners and the fields keep their layout text.
    if (!MainActivity.offline) {

      // Sets the text shown before the first timer tick. Unlike fon_val, this uses Float.toString
      // with no space before the unit, and it shows no unit at all when sUnit equals the mgm3
      // string.
      if (!getString(R.string.mgm3).equals(MainActivity.myDGS.sUnit)) {
        conc.setText(Float.toString(MainActivity.myDGS.conc) + MainActivity.myDGS.sUnit);
      } else {
        conc.setText(Float.toString(MainActivity.myDGS.conc));
      }
      bCalib_zero.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // First press starts zero calibration. This runs on the UI thread, so the 1 s sleep
          // below holds the screen for that second.
          if (Calib_Step == false) {
            state_calib.setText(getString(R.string.calib_zero));
            MainActivity.read_pause = true;
            state_calib.setVisibility(View.VISIBLE);
            pb_calib.setVisibility(View.VISIBLE);
            bCalib_zero.setText(getString(R.string.apply_zero));
            state_calib.setText(getString(R.string.stabil_dot)); //stabil_dot

            // Register 3 is set to 128 and given a second before the zero code goes to register
            // 12.
            MainActivity.myDGS.writereg((short) 3, (short) 128);

            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            MainActivity.myDGS.writereg((short) 12, (short) CODE_CALIB_ZERO);

            // Calib_Step becomes true only 2 s later, together with the dialog, so a second press
            // within those 2 s starts the zero sequence again instead of applying it.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                Calib_Step = true;
                AlertDialog.Builder adb=new AlertDialog.Builder(new ContextThemeWrapper(Calib.this, R.style.AlertDialogCustom));
                adb.setMessage(getString(R.string.ready_to_apply)).setTitle(getString(R.string.Confirm_calib));
                adb.create().show();
              }
            }, 2000);

            // This runs as soon as the post above is queued, not after it fires, so polling
            // resumes while the 2 s wait is still pending.
            MainActivity.read_pause = false;
          } else {
            //ПРИМЕНЕНИЕ
            Calib_Step = false;
            // Both buttons stay hidden for the 5 s of the save sequence, so no calibration can be
            // started during it.
            bCalib_zero.setVisibility(View.INVISIBLE);
            bCalib_range.setVisibility(View.INVISIBLE);
            MainActivity.myDGS.writereg((short) 12, (short) CODE_CALIB_SAVE);
            state_calib.setText(getString(R.string.applying_dot));
            // Posted, so the UI thread does not wait.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                MainActivity.myDGS.writereg((short) 12, (short) 0);
              }
            }, 3000);
            // Register 12 is cleared 3 s after the save code, and the buttons come back 2 s after
            // that, 5 s after the press.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                bCalib_zero.setVisibility(View.VISIBLE);
                bCalib_range.setVisibility(View.VISIBLE);
                bCalib_zero.setText(getString(R.string.calib_zero));
                pb_calib.setVisibility(View.INVISIBLE);
                state_calib.setText(getString(R.string.calib_zero_finish));
              }
            }, 5000);

          }
        }
      });

      //ОБРАБОТЧИК ДЛЯ КНОПКИ КАЛИБРОВКА НА КОНЦЕНТРАЦИЮ
      bCalib_range.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The button stays hidden until either the finished sequence or the warning branch
          // restores it, so a second sequence cannot start while one runs.
          bCalib_range.setVisibility(View.INVISIBLE);
          // Empty input and zero ("0", "0.0", "00.00") are rejected.
          if (!conc_range.getText().toString().trim().matches("[0.]*")) {
            // Input such as "0.5" reaches here because it contains a digit other than 0, while "."
            // and "" fall to the warning branch.
            state_calib.setText(getString(R.string.calib_range));
            state_calib.setVisibility(View.VISIBLE);
            pb_calib.setVisibility(View.VISIBLE);
            // This runs off the UI thread. Its sleeps add up to 8.2 s (0.2 + 1 + 4 + 3) before the
            // final 2 s delay.
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(200);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                //Включение режима сервиса
                MainActivity.myDGS.writereg((short) 3, (short) 128);
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                MainActivity.read_pause = true;
                // The entered value is multiplied by Diskret and cast to short, which drops any
                // fraction. For example, 2.5 with a Diskret of 10 gives 25. Results above 32767
                // wrap through the short cast.
                short Calib_Conc = (short) (Float.parseFloat(conc_range.getText().toString()) * MainActivity.myDGS.Diskret);
                MainActivity.myDGS.writereg((short) 13, Calib_Conc);

                try {
                  Thread.sleep(4000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                // The span code follows 4 s after the target value reaches register 13, and the
                // save code follows 3 s after that.
                MainActivity.myDGS.writereg((short) 12, (short) CODE_CALIB_CONC);

                try {
                  Thread.sleep(3000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                MainActivity.myDGS.writereg((short) 12, (short) CODE_CALIB_SAVE);

                // A Handler on the main looper is needed because this thread has no looper of its
                // own and the runnable touches views. It clears register 12 and resumes polling 2
                // s after the save code.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    pb_calib.setVisibility(View.INVISIBLE);
                    state_calib.setText(R.string.calib_range_finish);
                    MainActivity.myDGS.writereg((short) 12, (short) 0);
                    bCalib_range.setVisibility(View.VISIBLE);
                    MainActivity.read_pause = false;

                  }
                }, 2000);
              }
            }).start();
          } else {
            //ЕСЛИ ЗНАЧЕНИЕ КОНЦЕНТРАЦИИ НЕ ВВЕДЕНО ИЛИ НУЛЕВОЕ

            state_calib.setText(getString(R.string.enter_value));
            // No sequence starts in this branch, so the button comes back at once. The dialog can
            // only be closed with its button, because setCancelable(false) is set.
            bCalib_range.setVisibility(View.VISIBLE);
            //Предупреждение !
            AlertDialog.Builder adb=new AlertDialog.Builder(new ContextThemeWrapper(Calib.this, R.style.AlertDialogCustom));
            adb.setMessage(getString(R.string.no_value_conc)).setTitle(R.string.warning).setCancelable(false)
                    .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                      }
                    });
            adb.create().show();

          }
        }
      });

      fon_val();
    }

  }

  private void fon_val(){
    // The task first runs after 2 s and then every 1.5 s. Each run hops to the UI thread, because
    // TimerTask runs on the Timer's own thread.
    timer=new Timer();
    TimerTask task=new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(!MainActivity.read_pause) {
              NumberFormat ft = NumberFormat.getInstance();
              // Fraction digits are capped at iDiskret: with 2, a reading of 1.236 shows as 1.24,
              // in the default locale and with no grouping separators.
              ft.setMaximumFractionDigits(MainActivity.myDGS.iDiskret);
              ft.setGroupingUsed(false);
              conc.setText(ft.format(MainActivity.myDGS.conc));
              acp.setText( "" + MainActivity.myDGS.acp);
              // This overwrites the setText two lines above. Any unit other than mgm3 shows sUnit,
              // and mgm3 shows ssUnit instead, both after a space.
              if(!getString(R.string.mgm3).equals(MainActivity.myDGS.sUnit))conc.setText(ft.format(MainActivity.myDGS.conc)+" "+MainActivity.myDGS.sUnit);
              else {
                conc.setText(ft.format(MainActivity.myDGS.conc) + " " +MainActivity.myDGS.ssUnit);
              }
            }
          }
        });
      }
    };
    timer.scheduleAtFixedRate(task,2000,1500);
  }

  @Override
  protected void onDestroy() {
    // Offline, no timer was started.
    if (timer != null) timer.cancel();
    super.onDestroy();
  }

}
