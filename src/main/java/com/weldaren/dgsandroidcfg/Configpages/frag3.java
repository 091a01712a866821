/*
 * Shows and writes the device's unit and mode choice, sensor unit or main unit and single or
 * double mode, which are packed into register 0x75. Refresh asks myDGS for units, starts the read
 * 1 s later and redraws the radio buttons at 1.5 s, with every step posted through Handlers on the
 * UI thread. Write asks for confirmation, enters service mode, writes the packed word, and after 1
 * s shows completion and starts a read with State_pack set to WRITE_OK. The radio buttons are
 * loaded only from myDGS.main_unit and mode_unit, and only online.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.MainActivity;
import com.weldaren.dgsandroidcfg.R;

public class frag3 extends Fragment {

    public TextView State3;
    public ProgressBar pbar3;
    /**
     * The two pairs are read independently: rb_sens_unit/rb_mg pick the unit and
     * rb_single/rb_double pick the mode; only rb_mg and rb_double affect the written word.
     */
    public RadioButton rb_sens_unit, rb_mg, rb_single, rb_double;

    View rootView2;

    //Fragment Createview
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.tab3lav, container, false);
        pbar3 = rootView2.findViewById(R.id.pb3);
        pbar3.setVisibility(View.INVISIBLE);

        rb_sens_unit = rootView2.findViewById(R.id.ed_sensor);
        rb_mg = rootView2.findViewById(R.id.main_mg);
        rb_single = rootView2.findViewById(R.id.odinart);
        rb_double = rootView2.findViewById(R.id.dvoinoy);

        // Offline, the unit label is left unset, refresh has no listener and no initial load is
        // done.
        if (!MainActivity.offline) {
            rb_sens_unit.setText(MainActivity.myDGS.ssUnit);
            Button Btn_refresh3 = rootView2.findViewById(R.id.refresh3);
            if (!MainActivity.offline) {
                Btn_refresh3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // State_pack is switched to UNIT so that the read started 1 s
                                    // later is handled as a unit reply.
                                    MainActivity.myDGS.reqUnit();
                                    MainActivity.State_pack = MainActivity.RX_pack.UNIT;
                                    pbar3.setVisibility(View.VISIBLE);
                                    //Задержка 1 сек
                                    final Handler handler_old = new Handler();
                                    handler_old.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.myDGS.startRead();
                                        }
                                    }, 1000);
                                    //Задержка 1.5 сек
                                    final Handler handler1 = new Handler();
                                    // The redraw at 1500 ms runs 500 ms after the read starts, so
                                    // refresh_val3 shows whatever myDGS holds by then.
                                    handler1.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pbar3.setVisibility(View.INVISIBLE);
                                            State3.setVisibility(View.INVISIBLE);
                                            refresh_val3();
                                        }
                                    }, 1500);

                                }
                            }
                );
            }
        }

        Button Btn_write3 = rootView2.findViewById(R.id.write3);
        // The write listener is always attached, but the click does nothing while offline.
        Btn_write3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.offline) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    builder.setMessage(getString(R.string.calibrate_edit_tok))
                            .setTitle(getString(R.string.confirm_act))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.no), null)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MainActivity.myDGS.ServiceMode = true;
                                            MainActivity.myDGS.writereg((short) 0x03, (short) 0x80);//enter to service mode
                                            // This sleep runs on the UI thread inside the dialog
                                            // callback, so the screen is held for 1 s between
                                            // entering service mode and the 0x75 write.
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Bit 0x04 selects the main unit and bit 0x01 selects
                                            // double mode. For example, main unit plus double
                                            // gives 0x05, and sensor unit plus single gives 0.
                                            short tval = 0;
                                            if (rb_mg.isChecked()) tval = 0x04;
                                            if (rb_double.isChecked()) tval |= 0x01;
                                            MainActivity.myDGS.writereg((short) 0x75, tval);
                                            pbar3.setVisibility(View.VISIBLE);
                                            MainActivity.State_pack = MainActivity.RX_pack.WRITE_OK;
                                            final Handler handler = new Handler();
                                            // After 1000 ms the Runnable shows completion and
                                            // starts the read that State_pack has marked as
                                            // WRITE_OK.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //код, который будет выполнен спустя 1 секунду.
                                                    pbar3.setVisibility(View.INVISIBLE);
                                                    State3.setVisibility(View.VISIBLE);
                                                    State3.setText(getString(R.string.writing_complete));
                                                    MainActivity.myDGS.startRead();
                                                }
                                            }, 1000);
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        });

        State3 = rootView2.findViewById(R.id.state3);
        State3.setVisibility(View.INVISIBLE);

        if (!MainActivity.offline) {
            refresh_val3();
        }
        return rootView2;
    }


    //обновление данных на fragment3
    void refresh_val3() {
        // The null check lets the page render before the device object exists. A main_unit or
        // mode_unit other than 0 or 1 leaves both buttons of that pair unchecked.
        if (MainActivity.myDGS != null) {
            rb_sens_unit.setChecked(MainActivity.myDGS.main_unit == 0);

            rb_mg.setChecked(MainActivity.myDGS.main_unit == 1);

            rb_single.setChecked(MainActivity.myDGS.mode_unit == 0);
            rb_double.setChecked(MainActivity.myDGS.mode_unit == 1);
        }
    }
} //конец класса фрагмента 3
