/*
 * Runs the settings screen for the fan device shared through Globals.currentFanDevice. When
 * created, it shows the device name and subscribes to the status characteristic, then reads it
 * once, so processStatus can show the bulb timer percentage. It also computes the filter-cleaning
 * countdown from preferences that onFilterTimer writes. Tapping a row opens a dialog that writes a
 * new name or a bulb code to the device, or resets the countdown. Back returns to the control
 * page. A disconnect, seen by the state listener or the connection-fail callback, leads to fan
 * selection or closes this screen.
 */
package com.dalrario.DalraRio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalrario.DalraRio.util.Messages;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleNode;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ActivitySettings extends Activity implements BleDevice.ConnectionFailListener {

    /**
     * The generated ActivitySettings$$ViewBinder fills these fields by direct assignment, so they
     * cannot be private.
     */
    @Bind(R.id.textview_device_name)
    TextView textViewDeviceName;
    @Bind(R.id.textview_bulb_timer)
    TextView textViewBulbTimer;
    @Bind(R.id.textview_filter_timer)
    TextView textViewFilterTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        // This must come after setContentView so the views exist, and before any code below uses
        // the text view fields.
        ButterKnife.bind(this);

        // With no selected device all BLE setup is skipped and the bulb timer label keeps its
        // layout text, but the filter countdown below is still computed.
        if (Globals.currentFanDevice != null) {
            textViewDeviceName.setText(Globals.currentFanDevice.getName_native());
            Globals.currentFanDevice.enableNotify(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(ReadWriteEvent e) {
                    // Only events of type NOTIFICATION that succeed are passed to processStatus.
                    if (e.wasSuccess() && e.type().name().equals("NOTIFICATION")) {
                        processStatus(e.data());
                    }
                }
            });
            // A one-off read fills the bulb timer at once instead of waiting for the next
            // notification.
            Globals.currentFanDevice.read(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(ReadWriteEvent e) {
                    if (e.wasSuccess()) {
                        processStatus(e.data());
                    }
                }
            });


            processDisconnect();
            // Connection-fail events arrive in this activity's onEvent at the end of the class.
            Globals.currentFanDevice.setListener_ConnectionFail(this);
        }

        // The filter reminder keeps two values under "FILTER_DAY": "number", the days allowed, and
        // "date", the Date.toGMTString() of the last reset; onFilterTimer writes both.
        SharedPreferences prefs = getSharedPreferences("FILTER_DAY", Activity.MODE_PRIVATE);
        if (prefs != null) {
            String date = prefs.getString("date", "");
            int number = prefs.getInt("number", 0);

            Date today = new Date();
            Date savedDate = new Date();

            // With no saved date, savedDate stays at now, so diff is 0 and the result equals
            // number; on a first run number is 0 and the label reads "Now".
            if (!TextUtils.isEmpty(date)) {
                savedDate = new Date(date);
            }

            long diff = today.getTime() - savedDate.getTime();
            // TimeUnit truncates to whole days. For example, with number 30 and a reset 12.5 days
            // ago, the 12 full days give 18 and the label shows "18 days"; at 30 or more days the
            // result is at most 0 and the label shows "Now".
            long how_many_day = number - TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (how_many_day > 0) {
                textViewFilterTimer.setText(how_many_day + " days");
            } else {
                textViewFilterTimer.setText("Now");
            }
        } else {
            textViewFilterTimer.setText("Now");
        }
    }

    /**
     * Only entering DISCONNECTED triggers disconnectFan; other state changes are ignored.
     */
    private void processDisconnect() {
        Globals.currentFanDevice.setListener_State(new BleDevice.StateListener() {
            @Override
            public void onEvent(StateEvent e) {
                if (e.didEnter(BleDeviceState.DISCONNECTED)) {
                    disconnectFan();
                }
            }
        });
    }

    /**
     * Nothing happens until the user taps the message. Then the device is disconnected, the shared
     * global is cleared so later screens see no selected fan, and fan selection opens in place of
     * this screen.
     */
    private void disconnectFan() {
        Messages.showMessagesIF(ActivitySettings.this, "Bluetooth is disconnected.", new Messages.Listener() {
            @Override
            public void onClick() {
                Globals.currentFanDevice.disconnect();
                Globals.currentFanDevice = null;

                Intent intent = new Intent(ActivitySettings.this, ActivitySelectFan.class);
                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });
    }

    /**
     * This click handler from the layout behaves exactly like the hardware back key.
     */
    public void onBack(View view) {
        backToControl();
    }

    @Override
    public void onBackPressed() {
        backToControl();
    }

    /**
     * This closes the screen without starting another one; it is used only when a connection-fail
     * event finds the device already disconnected.
     */
    private void goBack() {
        finish();

        overridePendingTransition(R.anim.keep, R.anim.slide_out_to_bottom);
    }

    /**
     * This starts a fresh control page before finishing, then sets the slide-to-bottom exit
     * animation for this transition.
     */
    private void backToControl() {
        Intent i = new Intent(ActivitySettings.this, ActivityControlPage.class);
        startActivity(i);

        finish();

        overridePendingTransition(R.anim.keep, R.anim.slide_out_to_bottom);
    }

    /**
     * The length filter counts characters, so a 20-character name can encode to more than 20 UTF-8
     * bytes.
     */
    public void onDeviceName(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(ActivitySettings.this);

        // Set max length
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(20);
        edittext.setFilters(filterArray);

        edittext.setHint("Enter the name of your fan device.");
        edittext.setText(textViewDeviceName.getText().toString());

        alert.setMessage("Please change the name of your fan device.");
        alert.setTitle("Change device name");

        alert.setView(edittext);

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newDeviceName = edittext.getText().toString();
                // The label changes at once, before the write and whatever its outcome, and an
                // empty name is accepted too.
                textViewDeviceName.setText(newDeviceName);

                try {
                    byte[] utf8StringBytes = newDeviceName.getBytes("UTF-8");

                    if (Globals.currentFanDevice != null) {
                        Globals.currentFanDevice.write(Globals.unitNameCharacteristicsUUID, utf8StringBytes, new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(ReadWriteEvent e) {
                                if (e.wasSuccess()) {

                                }
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * Empty input just closes the dialog, a code of any length other than 3 shows a message, and
     * exactly three characters are sent.
     */
    public void onBulbTimer(View view) {
        final Dialog dialog = new Dialog(this, R.style.AppCompat_AlertDialog);
        dialog.setContentView(R.layout.dialog_enter_bulb);
        final EditText edtBulb = (EditText) dialog.findViewById(R.id.edtBulb);

        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bulbCode = edtBulb.getText().toString();
                if (!TextUtils.isEmpty(bulbCode)) {
                    if (bulbCode.length() == 3) {
                        if (Globals.currentFanDevice != null) {
                            // Command 0x11 followed by the three code characters
                            Globals.currentFanDevice.write(Globals.controlCharacteristicsUUID, new byte [] {(byte)0x11, (byte)bulbCode.charAt(0), (byte)bulbCode.charAt(1), (byte)bulbCode.charAt(2)}, new BleDevice.ReadWriteListener() {
                                @Override
                                public void onEvent(ReadWriteEvent e) {

                                }
                            });
                        }
                    } else {
                        Messages.showMessagesIF(ActivitySettings.this, "Bulb valid code has only 3 digits");
                    }
                }

                // The dialog closes on every path, including after the invalid-length message.
                dialog.dismiss();
            }
        });

        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * "Close" only dismisses the dialog; the reset is done by the negative "Reset" button. An
     * empty field means 30 days.
     */
    public void onFilterTimer(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Clean filters in " + textViewFilterTimer.getText().toString());
        alert.setTitle("Clean Filters");

        alert.setPositiveButton("Close", null);

        final EditText edittext = new EditText(ActivitySettings.this);

        // Set max length
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(3);
        edittext.setFilters(filterArray);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

        edittext.setHint("Enter days to reset. The default is 30.");

        alert.setView(edittext);

        alert.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String resetDays = edittext.getText().toString();
                int dayToSave = 30;
                if (!TextUtils.isEmpty(resetDays)) {
                    dayToSave = Integer.parseInt(resetDays);
                }

                // The 3-character filter allows up to 999, so 0 and 100–999 reach the error alert
                // and the stored values stay unchanged.
                if (dayToSave > 0 && dayToSave < 100) {

                    SharedPreferences prefs = getSharedPreferences("FILTER_DAY", Activity.MODE_PRIVATE);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("number", dayToSave);
                    // Stored in GMT form, which the Date(String) constructor in onCreate parses back
                    // whatever the device's time zone.
                    edit.putString("date", (new Date()).toGMTString());
                    // commit writes synchronously, so the next onCreate reads the new values; the
                    // label shows the full count because the reset date is now.
                    edit.commit();

                    textViewFilterTimer.setText(dayToSave + " days");
                } else {
                    openNumberErrorAlert();
                }
            }
        });
        alert.show();
    }

    private void openNumberErrorAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Please enter reset days within 1 ~ 99");
        alert.setPositiveButton("Ok", null);

        alert.show();
    }

    /**
     * After confirmation this only disconnects; moving to fan selection is left to the
     * DISCONNECTED listener set in processDisconnect. With no current device the confirmation does
     * nothing.
     */
    public void onSelectDifferentFan(View view) {
        Messages.showMessagesCF(this, "Are you sure to disconnect from the current fan and select another fan?", new Messages.Listener() {
            @Override
            public void onClick() {
                if (Globals.currentFanDevice != null) {
                    Globals.currentFanDevice.disconnect();
                }
            }
        });
    }

    /**
     * Status payload: byte 2 is the bulb timer percentage; a shorter payload gives 0.
     */
    private void processStatus(byte[] statusBytes) {
        // The byte stays signed here and is masked to 0–255 when shown, so 0xC8 is held as -56 and
        // displayed as "200%".
        final int bulbTimerPercent = (statusBytes.length > 2) ? statusBytes[2] : 0;

        // Views may only be changed on the UI thread, and BLE callbacks are not bound to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewBulbTimer.setText((bulbTimerPercent & 0xFF) + "%");
            }
        });
    }

    @Override
    public BleNode.ConnectionFailListener.Please onEvent(BleDevice.ConnectionFailListener.ConnectionFailEvent e) {
        // If the device is already disconnected this screen just closes; otherwise a toast asks
        // the user to retry.
        if (e.device().is(BleDeviceState.DISCONNECTED)) {
            goBack();
        } else {
            Toast.makeText(this, "Can not disconnect this fan. Please retry.", Toast.LENGTH_LONG).show();
        }

        return null;
    }
}
