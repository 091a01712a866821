/*
 * Shows and edits a device's serial-link settings (Modbus address, baud rate, parity, stop bits
 * and HART address) held in the shared MainActivity.myDGS object. refresh_val1 copies the device
 * object's cached fields into the text fields and spinners, both when the view is created and 3 s
 * after Refresh starts a request-and-read on a worker thread. Write asks for confirmation, checks
 * both numeric fields and switches the device to service mode. write_value1 then runs on a worker
 * thread: it writes registers 1 and 2 with pauses, rereads everything and posts a completion
 * message to the UI thread. When MainActivity.offline is set, nothing is read or written.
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

public class frag1 extends Fragment {

    /**
     * MBadr, HART and the three spinners are bound only inside refresh_val1, not here; State1 is
     * bound near the end of onCreateView.
     */
    public TextView HART, MBadr, State1;
    public Spinner Parity, BaudRate, StopBit;
    public ProgressBar pbar1;
    /**
     * Kept so refresh_val1 and write_value1 can look up views later and post work back to the UI
     * thread.
     */
    View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.tab1lav, container, false);

        pbar1 = rootView.findViewById(R.id.pb1);
        // Stays hidden until a refresh or a write starts, and each of those hides it again when
        // done.
        pbar1.setVisibility(View.INVISIBLE);

        // Кнопка Обновить данные
        Button buttonRef = rootView.findViewById(R.id.refresh1);
        // Offline, the Refresh button gets no listener, so tapping it does nothing.
        if (!MainActivity.offline) {
            buttonRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pauses 1 s between the address request and the full register read, off the
                    // UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.myDGS.reqMBadr();
                            // Set between the address request and the full read, so it already
                            // holds NET when startRead runs.
                            MainActivity.State_pack = MainActivity.RX_pack.NET;
                            try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
                            MainActivity.myDGS.startRead();
                        }
                    }).start();
                    pbar1.setVisibility(View.VISIBLE);
                    // A Handler created here binds to the main thread's looper, so the delayed
                    // runnable may touch views.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            pbar1.setVisibility(View.INVISIBLE);
                            State1.setVisibility(View.INVISIBLE);
                            // The 3 s wait is fixed, not a completion signal, so the views show
                            // whatever myDGS holds at that moment. offline is checked again
                            // because it may change during the wait.
                            if (!MainActivity.offline) refresh_val1();
                        }
                    }, 3000);
                }
            });
        }

        // Кнопка Записать данные
        Button buttonWrite = rootView.findViewById(R.id.writeCom);
        // Hidden only for an unauthorized user who is online. Offline, the button stays visible,
        // but confirming writes nothing.
        if(MainActivity.tPermission == MainActivity.Permission.UnAuth)
            if(!MainActivity.offline)
            buttonWrite.setVisibility(View.INVISIBLE);        // Скрыть кнопку для неавторизованного пользователя
        buttonWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null negative listener still closes the dialog, so No simply dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder.setMessage(getString(R.string.calibrate_edit_tok))
                        .setTitle(getString(R.string.confirm_act))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.no),
                                null)
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int id) {
                                        if (MainActivity.offline) return;
                                        // Both fields must be numbers before anything is written.
                                        try {
                                            // The parsed values are discarded; this only
                                            // validates. Text outside -32768..32767 also fails,
                                            // e.g. "70000" shows the Fill_all message and writes
                                            // nothing.
                                            Short.parseShort(MBadr.getText().toString());
                                            Short.parseShort(HART.getText().toString());
                                        } catch (NumberFormatException e) {
                                            State1.setText(getString(R.string.Fill_all));
                                            State1.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        // The flag is set together with the command so that
                                        // refresh_val1 does not send the service-mode write a
                                        // second time.
                                        MainActivity.myDGS.ServiceMode = true;
                                        MainActivity.myDGS.writereg((short) 3, (short) 128);  // Goto Service mode
                                        pbar1.setVisibility(View.VISIBLE);
                                        // write_value1 sleeps 2 s in total, so it runs on its own
                                        // thread rather than on the UI thread.
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                write_value1();
                                            }
                                        });
                                        thread.start();
                                        dialog2.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Надпись о состоянии записи
        State1 = rootView.findViewById(R.id.state1);
        State1.setVisibility(View.INVISIBLE);             // Сделать невидимой на старте

        // Initial values are loaded only when online, which is also the only time the edit views
        // are bound.
        if(!MainActivity.offline) refresh_val1();
        return rootView;
    }

    // Обновление показаний
    void refresh_val1() {
        // Only a call made while ServiceMode is false sends the command and waits 1 s. The sleep
        // runs on the calling thread, which is the UI thread for both callers here.
        if (!MainActivity.myDGS.ServiceMode) {
            MainActivity.myDGS.ServiceMode = true;
            MainActivity.myDGS.writereg((short) 3, (short) 128); // Goto Service mode
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Views are looked up on every call, and these fields are the ones write_value1 later
        // reads.
        MBadr = rootView.findViewById(R.id.MBadr);
        MBadr.setText("" + MainActivity.myDGS.mbAdr);
        BaudRate = rootView.findViewById(R.id.Baud);                  // Обновляем скорость передачи
        // The spinner position is set to the enum ordinal, so the spinner entries must be listed
        // in the same order as the enum constants. write_value1 relies on the reverse mapping.
        BaudRate.setSelection(MainActivity.myDGS.baudRate.ordinal());
        Parity = rootView.findViewById(R.id.Parity);                  // Обновляем паритет
        Parity.setSelection(MainActivity.myDGS.parity.ordinal());
        StopBit = rootView.findViewById(R.id.Stopbit);                // Обновляем количество стоп битов
        StopBit.setSelection(MainActivity.myDGS.stopBit.ordinal());
        HART = rootView.findViewById(R.id.HART);
        HART.setText("" + MainActivity.myDGS.hartAdr);
    }

    // Записываем настройки DGS. Из потока
    void write_value1() {
        //Запись адреса Modbus, скорости, паритета и стоп-битов
        short vall = Short.parseShort(MBadr.getText().toString());
        // Register 1 layout: bits 15–8 hold the address, 3–0 the baud index, 5–4 parity and bit 6
        // stop bits. Example: address 5, baud 3, parity 2, stop 1 gives 0x0563. Only the low 8
        // bits of the address are kept. The confirm button has checked that both fields parse.
        vall = (short) ((0xff & vall) << 8);
        // The masks wrap out-of-range positions: baud position 16 adds nothing, parity position 4
        // gives (4 << 4) & 0x30 = 0, and stop position 2 gives 0x80 & 0x40 = 0.
        vall = (short) (vall | (BaudRate.getSelectedItemPosition() & 0xf));
        vall = (short) (vall | ((Parity.getSelectedItemPosition() << 4) & 0x30));
        vall = (short) (vall | ((StopBit.getSelectedItemPosition() << 6) & 0x40));
        MainActivity.myDGS.writereg((short) 1, vall);
        try {
            // The device gets 1 s between consecutive register writes.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //Запись адреса HART
        short valHART = Short.parseShort(HART.getText().toString());
        // The HART value is written exactly as parsed, with no masking to a narrower range.
        MainActivity.myDGS.writereg((short) 2, valHART);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This refreshes myDGS's cached values from the device; the fragment's own views are not
        // refilled here.
        MainActivity.myDGS.startRead();                 // Читаем весь регистровый файл из потока
        // write_value1 runs on a worker thread, so the view changes are posted to the UI thread.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                pbar1.setVisibility(View.INVISIBLE);
                State1.setText(getString(R.string.writing_complete));
                State1.setVisibility(View.VISIBLE);
            }
        });
    }
}
