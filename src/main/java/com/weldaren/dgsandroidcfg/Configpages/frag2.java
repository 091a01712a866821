/*
 * Shows and edits one block of device settings held in the shared MainActivity.myDGS object: two
 * limits with their direction spinners, hysteresis, delays, display timer, dead zone, two
 * currents, sensor calibration and the 20 mA point. Refresh requests parameters and then units on
 * a background thread, and after a fixed 7 s delay refresh_value copies the myDGS fields into the
 * views, dividing by Diskret where needed. Write asks for confirmation, checks that every field
 * parses, and then write_value sends each value to its own register at 1 s intervals on a worker
 * thread before posting the final status back to the UI. When MainActivity.offline is set, no
 * listeners are attached and nothing is loaded.
 */
package com.weldaren.dgsandroidcfg.Configpages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.MainActivity;
import com.weldaren.dgsandroidcfg.R;

public class frag2 extends Fragment {
    /**
     * The edit-field references are bound in refresh_value, not in onCreateView, so the
     * confirm-and-write path works only after refresh_value has run at least once.
     */
    public TextView Hist1;
    public TextView Hist2;
    public TextView Delay1;
    public TextView Delay2;
    public TextView Limit1;
    public TextView Limit2;
    public TextView Dead_Zone;
    public TextView Top_range;
    public TextView Point20;
    public TextView tAvr;

    public TextView State2;
    public TextView Init_Tok, Serv_Tok, Mag_calib;
    public ProgressBar pbar2;
    View rootView1;
    /**
     * Position 1 of each spinner matches the limit's downlim flag, which is sent as bit 15 of the
     * limit register.
     */
    private Spinner spin_lim1, spin_lim2;

    //Fragment Createview
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView1 = inflater.inflate(R.layout.tab2lav, container, false);
        pbar2 = rootView1.findViewById(R.id.pb2);
        pbar2.setVisibility(View.INVISIBLE);

        spin_lim1 = rootView1.findViewById(R.id.spinner4);
        spin_lim2 = rootView1.findViewById(R.id.spinner5);

        Button Btn_refresh2 = rootView1.findViewById(R.id.refresh2);
        // Listeners are attached only online, so offline the refresh and write buttons do nothing.
        if (!MainActivity.offline) {
            Btn_refresh2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Keyboard.hide(v);
                                pbar2.setVisibility(View.VISIBLE);
                                State2.setVisibility(View.VISIBLE);
                                State2.setText(getString(R.string.read_params));
                                // Runs on a worker thread because the request and read steps are
                                // spaced with sleeps that would block the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.myDGS.reqParam();    //запрос  параметров
                                        // State_pack is set to the expected packet kind after the
                                        // request goes out and before startRead collects the
                                        // reply.
                                        MainActivity.State_pack = MainActivity.RX_pack.PARAM1;
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        MainActivity.myDGS.startRead();
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        MainActivity.myDGS.reqUnit(); //запрос единиц измерения
                                        MainActivity.State_pack = MainActivity.RX_pack.UNIT;
                                        //ждем ответ юнитов
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        MainActivity.myDGS.startRead();
                                    }
                                }).start();

                                // The Handler is created on the UI thread, so its Runnable can
                                // touch views. The worker sleeps 1000 + 2000 + 2000 = 5000 ms
                                // before its last startRead, which leaves about 2 s for that read
                                // before the 7000 ms redraw.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //код, который будет выполнен спустя 7 секунд.
                                        pbar2.setVisibility(View.INVISIBLE);
                                        State2.setVisibility(View.INVISIBLE);
                                        refresh_value();
                                    }
                                }, 7000);
                            }
                        });
        }

        Button Btn_write2 = rootView1.findViewById(R.id.write2);
        // Online unauthenticated users cannot see the write button; offline it stays visible but
        // has no listener.
        if ((MainActivity.tPermission == MainActivity.Permission.UnAuth) && !MainActivity.offline)
            Btn_write2.setVisibility(View.INVISIBLE);
        if (!MainActivity.offline) {
            Btn_write2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Keyboard.hide(v);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    builder.setMessage(getString(R.string.calibrate_edit_tok))
                            .setTitle(getString(R.string.confirm_act))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.no), null)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Every field must be a number before the first
                                            // register is written.
                                            try {
                                                // All twelve fields are parsed here so that a bad
                                                // value stops the write before the first register is
                                                // sent; the parsed values are discarded and parsed
                                                // again in write_value.
                                                for (TextView field : new TextView[]{Dead_Zone, Limit1, Limit2, Hist1, Hist2, Mag_calib, Init_Tok, Serv_Tok, Point20})
                                                    Float.parseFloat(field.getText().toString());
                                                for (TextView field : new TextView[]{Delay1, Delay2, tAvr})
                                                    Short.parseShort(field.getText().toString());
                                            } catch (NumberFormatException e) {
                                                // On any parse failure the status line shows
                                                // Fill_all, and the method returns before service
                                                // mode is entered.
                                                State2.setText(getString(R.string.Fill_all));
                                                State2.setVisibility(View.VISIBLE);
                                                return;
                                            }
                                            MainActivity.myDGS.ServiceMode = true;
                                            MainActivity.myDGS.writereg((short) 0x03, (short) 0x80);//enter to service mode
                                            pbar2.setVisibility(View.VISIBLE);
                                            State2.setText(getString(R.string.writing));
                                            State2.setVisibility(View.VISIBLE);
                                            // write_value pauses 1 s after each of 12 register
                                            // writes, about 12 s in all, so it must not run on the
                                            // UI thread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    write_value();
                                                }
                                            }).start();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();

                    alert.show();

                }
            });
        }
        // State2 is bound only after the listeners are registered, which still comes before any
        // click, because no click can arrive until the view has been returned.
        State2 = rootView1.findViewById(R.id.state2);
        State2.setVisibility(View.INVISIBLE);
        if (!MainActivity.offline) {
            // The first fill uses whatever values myDGS already holds; no request is sent here.
            refresh_value();
        }
        return rootView1;
    }

    //функция записи данных в устройство
    void write_value() {
        // Writes one register per step with a 1 s pause after each. The confirm button has
        // checked that every field parses, so the write does not stop halfway.
        MainActivity.myDGS.ServiceMode = true;
        MainActivity.myDGS.writereg((short) 0x03, (short) 0x80);//enter to service mode
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Holds each encoded word before it is written; indexes 0 to 12 are filled in register
        // order.
        short[] buffer16 = new short[128];
        short regaddr;

        //зона нечувствительности
        float deadzone_val = Float.parseFloat(Dead_Zone.getText().toString());
        // Values are stored on the device in units of 1/Diskret. With a Diskret of 10, for
        // example, an entry of 1.5 becomes 15.
        deadzone_val = deadzone_val * MainActivity.myDGS.Diskret;
        // A float cast to short passes through int and keeps only the low 16 bits, so scaled
        // values must stay within the signed 16-bit range.
        buffer16[0] = (short) deadzone_val;
        regaddr = 0x12;
        MainActivity.myDGS.writereg(regaddr, buffer16[0]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**Уставка1*/
        regaddr = 0x7;
        float lim1 = Float.parseFloat(Limit1.getText().toString());
        lim1 = lim1 * MainActivity.myDGS.Diskret;
        buffer16[1] = (short) lim1;
        // Bit 15 carries the spinner's direction flag. For example, a scaled limit of 25 (0x0019)
        // with spinner position 1 is sent as 0x8019.
        if (spin_lim1.getSelectedItemPosition() == 1) buffer16[1] |= 0x8000;
        MainActivity.myDGS.writereg(regaddr, buffer16[1]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**Уставка2*/
        regaddr = 0x8;
        float lim2 = Float.parseFloat(Limit2.getText().toString());
        lim2 = lim2 * MainActivity.myDGS.Diskret;
        buffer16[2] = (short) lim2;
        if (spin_lim2.getSelectedItemPosition() == 1) buffer16[2] |= 0x8000;
        MainActivity.myDGS.writereg(regaddr, buffer16[2]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        /**гистерезис*/
        regaddr = 0x09;
        float hist1 = Float.parseFloat(Hist1.getText().toString());
        hist1 = hist1 * MainActivity.myDGS.Diskret;
        float hist2 = Float.parseFloat(Hist2.getText().toString());
        hist2 = hist2 * MainActivity.myDGS.Diskret;
        // Packs hist1 into the high byte and hist2 into the low byte, keeping only the low 8 bits
        // of each scaled value. For example, 3 and 5 give 0x0305, while a scaled value of 256
        // would arrive as 0.
        buffer16[3] = (short) (((((short) hist1) & 0xff) << 8) + (((short) hist2) & 0xff));
        MainActivity.myDGS.writereg(regaddr, buffer16[3]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**Задержки*/
        regaddr = 0x0A;
        short delay1 = Short.parseShort(Delay1.getText().toString());
        short delay2 = Short.parseShort(Delay2.getText().toString());
        // Delays are not scaled; delay1 goes in the high byte and delay2 in the low byte, each cut
        // to 8 bits, so 2 and 10 give 0x020A.
        buffer16[4] = (short) ((delay1 & 0xFF) << 8);
        buffer16[4] += (short) (delay2 & 0xFF);
        MainActivity.myDGS.writereg(regaddr, buffer16[4]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**Таймер  отключения дисплея*/
        regaddr = 0x0B;
        // The display timer is sent as the raw short the user entered.
        buffer16[5] = Short.parseShort(tAvr.getText().toString());
        MainActivity.myDGS.writereg(regaddr, buffer16[5]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        buffer16[6] = 0;
        buffer16[7] = 0;
        /** калибровка индукционного датчика*/
        float magnit_calib_val = Float.parseFloat(Mag_calib.getText().toString());
        // The calibration value is scaled by Diskret, like the limits, and written to register
        // 0x0E.
        buffer16[8] = (short) (magnit_calib_val * MainActivity.myDGS.Diskret);
        MainActivity.myDGS.writereg((short) 0x0E, buffer16[8]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**ток инициализации*/
        float init_I_val = Float.parseFloat(Init_Tok.getText().toString());
        // Currents are stored in hundredths, so an entry of 4.5 is written as 450; refresh_value
        // divides by 100 to show it again.
        buffer16[9] = (short) (init_I_val * 100);
        MainActivity.myDGS.writereg((short) 0x0F, buffer16[9]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**ток режима обслуживания*/
        float service_I_val = Float.parseFloat(Serv_Tok.getText().toString());
        buffer16[10] = (short) (service_I_val * 100);
        MainActivity.myDGS.writereg((short) 0x10, buffer16[10]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /**нижняя точка 20 мА*/
        float low_point20_val = Float.parseFloat(Point20.getText().toString());
        // Register 0x71 receives the low 16 bits of the scaled 20 mA point. With a scaled value of
        // 70000 (0x00011170), the int-to-short step leaves 0x1170, which is 4464.
        buffer16[11] = (short) (low_point20_val * MainActivity.myDGS.Diskret);
        MainActivity.myDGS.writereg((short) 0x71, buffer16[11]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        /**верхняя точка 20 мА*/
        int hi_point20_val = (int) (low_point20_val * MainActivity.myDGS.Diskret);
        buffer16[12] = (short) (hi_point20_val >> 16);
        MainActivity.myDGS.writereg((short) 0x72, buffer16[12]);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Marks the next packet as a write confirmation before starting the read.
        MainActivity.State_pack = MainActivity.RX_pack.WRITE_OK;
        MainActivity.myDGS.startRead();
        // This method runs on the worker thread, so the progress bar and status text are updated
        // through a post to the view's UI thread.
        rootView1.post(new Runnable() {
            @Override
            public void run() {
                pbar2.setVisibility(View.INVISIBLE);
                State2.setText(getString(R.string.writing_complete));
                State2.setVisibility(View.VISIBLE);
            }
        });
    }

    //функция обновления данных на экране фрагмента
    void refresh_value() {

        //обновляем на главном потоке
        /**Установка 1*/
        Limit1 = rootView1.findViewById(R.id.elim1);
        // Converts the stored integer back to user units by float division. With a Diskret of 10,
        // a stored value of 25 shows as "2.5".
        Limit1.setText(Float.toString((float) MainActivity.myDGS.limit1 / MainActivity.myDGS.Diskret));
        // A true downlim selects spinner position 1, the same position that sets bit 15 when the
        // limit is written.
        if (MainActivity.myDGS.downlim1 == true)
            spin_lim1.setSelection(1);
        else
            spin_lim1.setSelection(0);
        /**Установка 2*/
        Limit2 = rootView1.findViewById(R.id.elim2);
        Limit2.setText(Float.toString((float) MainActivity.myDGS.limit2 / MainActivity.myDGS.Diskret));
        if (MainActivity.myDGS.downlim2 == true)
            spin_lim2.setSelection(1);
        else
            spin_lim2.setSelection(0);

        /**Гистерезис 1и2*/
        Hist1 = rootView1.findViewById(R.id.egist1);
        Hist1.setText(Float.toString((float) MainActivity.myDGS.hist1 / MainActivity.myDGS.Diskret));
        Hist2 = rootView1.findViewById(R.id.egist2);
        Hist2.setText(Float.toString((float) MainActivity.myDGS.hist2 / MainActivity.myDGS.Diskret));
        /**Задержки 1и2*/
        Delay1 = rootView1.findViewById(R.id.edel1);
        // Delays and the display timer are shown raw, matching how write_value sends them
        // unscaled.
        Delay1.setText("" + MainActivity.myDGS.delay1);
        Delay2 = rootView1.findViewById(R.id.edel2);
        Delay2.setText("" + MainActivity.myDGS.delay2);
        /**Таймер отключения дисплея*/
        tAvr = rootView1.findViewById(R.id.etabort);
        tAvr.setText("" + MainActivity.myDGS.abort_time);
        /**Зона нечувствительности*/
        Dead_Zone = rootView1.findViewById(R.id.edeadzone);
        Dead_Zone.setText(Float.toString((float) MainActivity.myDGS.dead_zone / MainActivity.myDGS.Diskret));
        /**Ток инициализации*/
        Init_Tok = rootView1.findViewById(R.id.etokinit);
        Init_Tok.setText(Float.toString(MainActivity.myDGS.init_I / 100.0F));
        /**Ток обслуживания*/
        Serv_Tok = rootView1.findViewById(R.id.etokservis);
        Serv_Tok.setText(Float.toString(MainActivity.myDGS.service_I / 100.0F));
        /**калибровка индукционного датчика*/
        Mag_calib = rootView1.findViewById(R.id.emagcalb);
        Mag_calib.setText(Float.toString((float) MainActivity.myDGS.magnit_calib / MainActivity.myDGS.Diskret));
        /**верхняя граница диапазона*/
        Top_range = rootView1.findViewById(R.id.top_range);
        // Top_range is only displayed here; write_value never sends it.
        Top_range.setText(Float.toString((float) MainActivity.myDGS.hi_range / MainActivity.myDGS.Diskret));
        /**точка 20 мА (младшее и старшее слово)*/
        Point20 = rootView1.findViewById(R.id.ePoint20);
        // Rebuilds the 32-bit value from the two words written to 0x71 and 0x72, the low word
        // unsigned.
        int tval = (MainActivity.myDGS.low_point20 & 0xFFFF) | (MainActivity.myDGS.hi_point20 << 16);
        // The joined 32-bit value is scaled back by Diskret, just like the other range values.
        Point20.setText(Float.toString((float) tval / MainActivity.myDGS.Diskret));

        //для пользователя должность ограниченные функции
        if ((MainActivity.tPermission == MainActivity.Permission.User)) {
            Hist1.setEnabled(false);
            Hist1.setTextColor(0xDDFFFFFF);
            Hist2.setEnabled(false);
            Hist2.setTextColor(0xDDFFFFFF);
            Delay1.setEnabled(false);
            Delay1.setTextColor(0xDDFFFFFF);
            Delay2.setEnabled(false);
            Delay2.setTextColor(0xDDFFFFFF);
            tAvr.setEnabled(false);
            tAvr.setTextColor(0xDDFFFFFF);
            Dead_Zone.setEnabled(false);
            Dead_Zone.setTextColor(0xDDFFFFFF);
            Init_Tok.setEnabled(false);
            Init_Tok.setTextColor(0xDDFFFFFF);
            Serv_Tok.setEnabled(false);
            Serv_Tok.setTextColor(0xDDFFFFFF);
            Point20.setEnabled(false);
            Point20.setTextColor(0xDDFFFFFF);
            Top_range.setTextColor(0xDDFFFFFF);
        } else if ((MainActivity.tPermission == MainActivity.Permission.UnAuth) && !MainActivity.offline) {
            Hist1.setEnabled(false);
            Hist2.setEnabled(false);
            Delay1.setEnabled(false);
            Delay2.setEnabled(false);
            tAvr.setEnabled(false);
            Dead_Zone.setEnabled(false);
            Init_Tok.setEnabled(false);
            Serv_Tok.setEnabled(false);
            Top_range.setEnabled(false);
            Limit1.setEnabled(false);
            Limit2.setEnabled(false);
            Mag_calib.setEnabled(false);

        }
    }
} //конец класса фрагмента 2
