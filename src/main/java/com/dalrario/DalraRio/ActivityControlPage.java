/*
 * Shows and controls one connected fan unit over Bluetooth LE through the shared
 * Globals.currentFanDevice. When the screen starts or resumes, it reads the status characteristic
 * once and subscribes to its notifications. Each status payload is decoded by processStatus into
 * the int and boolean fields, and a UI-thread pass then redraws the indicator icons from those
 * fields. Button handlers write single command bytes to the control characteristic and leave the
 * icons as they are until the next status payload arrives. Serial number and firmware text read
 * from the device are held for the info screen, and a disconnect event sends the user back to fan
 * selection.
 */
package com.dalrario.DalraRio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalrario.DalraRio.util.Messages;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Panel state fields are written by processStatus from BLE callbacks and read by the configure
 * methods inside the runnable that processStatus posts to the UI thread.
 */
public class ActivityControlPage extends Activity {

    /**
     * Indicator icons, one per status group; each is recoloured by its matching configure method.
     */
    @Bind(R.id.imageview_power_onoff) ImageView imageViewPowerOnOff;
    @Bind(R.id.imageview_fan_onoff) ImageView imageViewFanOnOff;
    @Bind(R.id.imageview_bulb_onoff) ImageView imageViewBulbOnOff;
    @Bind(R.id.imageview_filter_onoff) ImageView imageViewFilterOnOff;

    /**
     * One dot per speed step; each lights blue from its own status bit, so any combination can be
     * lit at once.
     */
    @Bind(R.id.imageview_fan_speed_1) ImageView imageViewFanSpeed1;
    @Bind(R.id.imageview_fan_speed_2) ImageView imageViewFanSpeed2;
    @Bind(R.id.imageview_fan_speed_3) ImageView imageViewFanSpeed3;
    @Bind(R.id.imageview_fan_speed_4) ImageView imageViewFanSpeed4;

    @Bind(R.id.imageview_autoaway_icon) ImageView imageViewAutoawayIcon;
    @Bind(R.id.imageview_sleep_icon) ImageView imageViewSleepIcon;

    /**
     * May be null when the layout lacks these views; processUnitName checks for that before
     * writing the name.
     */
    @Nullable
    @Bind(R.id.textview_unitname) TextView textViewUnitName;
    @Nullable
    @Bind(R.id.textview_clean_filters) TextView textViewCleanFilters;


    /**
     * Filled asynchronously by the reads in processListeners; null until a read succeeds, and
     * onInfo then omits that extra.
     */
    private String serialNumber;
    private String firmwareRevision;


    private final String LogTag = "ActivityControl";
    /**
     * Two-bit codes 0 to 3 after reverse2Bit, mapped by the configure methods to white, blue or
     * yellow, red and green; any other value leaves the icon image unchanged.
     */
    private int powerOnOff = 0;
    private int filterOnOff = 0;
    private int bulbOnOff = 0;
    private int fanOnOff = 0;
    private int autoAwayOnOff = 0;
    private int sleepOnOff = 0;
    /**
     * Bit 7 of the second status byte; decides whether the power button writes its command at once
     * or asks for confirmation first.
     */
    private boolean currentFanPowerStatus = false;

    /**
     * Each is 0 or 1, taken from bits 2 to 5 of the second status byte.
     */
    private int speedLevelBit1 = 0;
    private int speedLevelBit2 = 0;
    private int speedLevelBit3 = 0;
    private int speedLevelBit4 = 0;
    /**
     * Bulb timer value 0 to 255 from the third status byte. It appears in the filter text, which
     * is rebuilt only by setValueFilter in onCreate and onResume, so a newly received value shows
     * at the next resume.
     */
    int bulbPercent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_control);

        ButterKnife.bind(this);

        if (Globals.currentFanDevice != null) {
            processDisconnect();

            processListeners();
        }

        processUnitName();
        setValueFilter();
    }

    /**
     * Builds the filter and bulb text from the SharedPreferences file FILTER_DAY, where "date" is
     * a stored date string and "number" a count of days.
     */
    private void setValueFilter() {

        SharedPreferences pref = getSharedPreferences("FILTER_DAY", Activity.MODE_PRIVATE);

        if(pref != null) {
            String date = pref.getString("date","");
            int number = pref.getInt("number",0);

            Date today = new Date();
            Date oldDate = new Date();

            // An empty date leaves oldDate at the current time, so elapsed days are 0 and the
            // remaining count equals number.
            if(!TextUtils.isEmpty(date)) {
                oldDate = new Date(date);
            }

            long diffInMs = today.getTime() - oldDate.getTime();
            // TimeUnit conversion truncates to whole days; e.g. number 90 with a stored date 10
            // days and 5 hours ago gives 90 - 10 = 80.
            long how_many_day = number - TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS);
            // Zero or negative means the interval has run out; e.g. number 0 with no stored date
            // shows "Clean Filters Now".
            if(how_many_day > 0) {
                textViewCleanFilters.setText(String.format("Clean Filters in %d days, Bulb timer %d%%", how_many_day, bulbPercent));
            } else {
                textViewCleanFilters.setText(String.format("Clean Filters Now, Bulb timer %d%%", bulbPercent));
            }
        } else {
            textViewCleanFilters.setText(String.format("Clean Filters Now, Bulb timer %d%%", bulbPercent));
        }
    }

    /**
     * Registers a state listener on the shared device, and entering DISCONNECTED shows the dialog
     * from disconnectFan; processListeners calls this again at its end.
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
     * Acts only after the user dismisses the message: it disconnects, clears the shared device
     * reference, opens ActivitySelectFan and finishes this screen so it does not stay on the back
     * stack.
     */
    private void disconnectFan() {
        Messages.showMessagesIF(ActivityControlPage.this, "Bluetooth is disconnected.",
                new Messages.Listener() {
                    @Override
                    public void onClick() {
                        Globals.currentFanDevice.disconnect();
                        Globals.currentFanDevice = null;

                        Intent intent = new Intent(ActivityControlPage.this,
                                ActivitySelectFan.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    }
                });


    }

    @Override
    public void onResume() {
        super.onResume();

        setValueFilter();
        if (Globals.currentFanDevice != null) {
            processListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing

    }


    /**
     * With power reported off it writes command byte 0x01 at once; with power on it asks for
     * confirmation and writes 0x02 only on "Yes". The power icon is not changed here and waits for
     * the next status payload. A failed write is only not logged.
     */
    public void onPowerPanel(View view) {
        if (currentFanPowerStatus == false) {
            if (Globals.currentFanDevice != null) {
                Globals.currentFanDevice.write(Globals.fanServiceUUID, Globals.controlCharacteristicsUUID,
                        new byte[]{(byte) 0x01},
                        new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(ReadWriteEvent e) {
                                if (e.wasSuccess()) {
                                    Log.v(LogTag, "Write commands 0x01 successfully");
                                }
                            }
                        });
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Confirm Turn Power Off?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    if (Globals.currentFanDevice != null) {
                                        Globals.currentFanDevice.write(Globals.fanServiceUUID,
                                                Globals.controlCharacteristicsUUID,
                                                new byte[]{(byte) 0x02},
                                                new BleDevice.ReadWriteListener() {
                                                    @Override
                                                    public void onEvent(ReadWriteEvent e) {
                                                        if (e.wasSuccess()) {
                                                            Log.v(LogTag, "Write commands 0x02 successfully");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            })
                    .setNegativeButton("Cancel", null).show();
        }


    }

    public void onFilter(View view) {
    }

    public void onFan(View view) {
    }

    public void onBulb(View view) {
    }

    /**
     * filterOnOff maps to 0 white, 1 yellow, 2 red and 3 green; a value outside 0 to 3 keeps the
     * current image.
     */
    private void configureFilterPanel() {
        switch (filterOnOff) {
            case 0:
                imageViewFilterOnOff.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewFilterOnOff.setImageResource(R.drawable.icon_circle_yellow);
                break;
            case 2:
                imageViewFilterOnOff.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewFilterOnOff.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }

    /**
     * Same mapping as the filter panel, but with blue for code 1.
     */
    private void configureFanPanel() {
        switch (fanOnOff) {
            case 0:
                imageViewFanOnOff.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewFanOnOff.setImageResource(R.drawable.icon_circle_blue);
                break;
            case 2:
                imageViewFanOnOff.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewFanOnOff.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }

    /**
     * Power codes use the same colour table as the fan panel.
     */
    private void configurePowerPanel() {
        switch (powerOnOff) {
            case 0:
                imageViewPowerOnOff.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewPowerOnOff.setImageResource(R.drawable.icon_circle_blue);
                break;
            case 2:
                imageViewPowerOnOff.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewPowerOnOff.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }

    /**
     * The bulb uses yellow for code 1, like the filter panel.
     */
    private void configureBulbPanel() {
        switch (bulbOnOff) {
            case 0:
                imageViewBulbOnOff.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewBulbOnOff.setImageResource(R.drawable.icon_circle_yellow);
                break;
            case 2:
                imageViewBulbOnOff.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewBulbOnOff.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }

    /**
     * Writes 0x03 to the control characteristic; the speed dots change only once the device
     * reports its new status.
     */
    public void onSpeedUp(View view) {
        if (Globals.currentFanDevice != null) {
            Globals.currentFanDevice.write(Globals.fanServiceUUID, Globals.controlCharacteristicsUUID,
                    new byte[]{(byte) 0x03},
                    new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            Log.v(LogTag, "Write event");

                            if (e.wasSuccess()) {
                                Log.v(LogTag, "Write commands 0x03 successfully");
                            }
                        }
                    });
        }
    }

    /**
     * Writes 0x04, following the same flow as onSpeedUp.
     */
    public void onSpeedDown(View view) {
        if (Globals.currentFanDevice != null) {
            Globals.currentFanDevice.write(Globals.fanServiceUUID, Globals.controlCharacteristicsUUID,
                    new byte[]{(byte) 0x04},
                    new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            Log.v(LogTag, "Write event");
                            if (e.wasSuccess()) {
                                Log.v(LogTag, "Write commands 0x04 successfully");
                            }
                        }
                    });
        }
    }

    /**
     * Each dot reflects one bit independently; e.g. a second status byte of 0x0C sets bits 2 and
     * 3, lighting dots 1 and 2 and clearing 3 and 4.
     */
    private void configureSpeedPanel() {
        if (speedLevelBit1 > 0)
            imageViewFanSpeed1.setImageResource(R.drawable.icon_circle_blue);
        else
            imageViewFanSpeed1.setImageResource(R.drawable.icon_circle_white);

        if (speedLevelBit2 > 0)
            imageViewFanSpeed2.setImageResource(R.drawable.icon_circle_blue);
        else
            imageViewFanSpeed2.setImageResource(R.drawable.icon_circle_white);

        if (speedLevelBit3 > 0)
            imageViewFanSpeed3.setImageResource(R.drawable.icon_circle_blue);
        else
            imageViewFanSpeed3.setImageResource(R.drawable.icon_circle_white);

        if (speedLevelBit4 > 0)
            imageViewFanSpeed4.setImageResource(R.drawable.icon_circle_blue);
        else
            imageViewFanSpeed4.setImageResource(R.drawable.icon_circle_white);
    }

    /**
     * Writes 0x06; the sleep icon follows the next status payload.
     */
    public void onSleepMode(View view) {
        if (Globals.currentFanDevice != null) {
            Globals.currentFanDevice.write(Globals.fanServiceUUID, Globals.controlCharacteristicsUUID,
                    new byte[]{(byte) 0x06},
                    new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                Log.v(LogTag, "Write commands 0x06 successfully");
                            }
                        }
                    });
        }
    }

    /**
     * Writes 0x05 to the same control characteristic; the auto-away icon follows the next status
     * payload.
     */
    public void onAutoAway(View view) {
        if (Globals.currentFanDevice != null) {
            Globals.currentFanDevice.write(Globals.fanServiceUUID, Globals.controlCharacteristicsUUID,
                    new byte[]{(byte) 0x05},
                    new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                Log.v(LogTag, "Write commands 0x05 successfully");
                            }
                        }
                    });
        }
    }

    /**
     * Auto-away codes use the white, blue, red and green table.
     */
    private void configureAutoAwayMode() {
        switch (autoAwayOnOff) {
            case 0:
                imageViewAutoawayIcon.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewAutoawayIcon.setImageResource(R.drawable.icon_circle_blue);
                break;
            case 2:
                imageViewAutoawayIcon.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewAutoawayIcon.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }

    /**
     * After reverse2Bit, sleepOnOff is only ever 0 or 1 here, so only white or blue is drawn.
     */
    private void configureSleepMode() {
        switch (sleepOnOff) {
            case 0:
                imageViewSleepIcon.setImageResource(R.drawable.icon_circle_white);
                break;
            case 1:
                imageViewSleepIcon.setImageResource(R.drawable.icon_circle_blue);
                break;
            case 2:
                imageViewSleepIcon.setImageResource(R.drawable.icon_circle_red);
                break;
            case 3:
                imageViewSleepIcon.setImageResource(R.drawable.icon_circle_green);
                break;
        }
    }


    /**
     * Passes the serial number and firmware strings only once their reads have completed.
     */
    public void onInfo(View view) {
        Intent intent = new Intent(ActivityControlPage.this,
                ActivityInfo.class);

        if (serialNumber != null) {
            intent.putExtra("serial_number", serialNumber);
        }

        if (firmwareRevision != null) {
            intent.putExtra("firmware_revision", firmwareRevision);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.keep);
    }

    /**
     * Opens settings with the same bottom slide-in used by onInfo.
     */
    public void onSettings(View view) {
        Intent intent = new Intent(ActivityControlPage.this,
                ActivitySettings.class);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.keep);
    }

    /**
     * Opens the performance screen with the same bottom slide-in.
     */
    public void onPerformance(View view) {
        Intent intent = new Intent(ActivityControlPage.this,
                ActivityPerformance.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.keep);
    }

    /**
     * Sets the name label on the UI thread, reading the name from Globals.currentFanDevice, if
     * there is one, when the runnable runs.
     */
    private void processUnitName() {

        runOnUiThread(new Runnable() {
            public void run() {

                if (textViewUnitName != null && Globals.currentFanDevice != null) {
                    textViewUnitName.setText("Unit Name : " + Globals.currentFanDevice.getName_native());
                }

            }
        });
    }

    /**
     * Expects at least two bytes. Byte 0 holds four two-bit fields: bulb in bits 7-6, fan in 5-4,
     * filter in 3-2 and power in 1-0, each passed through reverse2Bit. E.g. 0x67 (0110 0111) gives
     * bulb 01 to 2, fan 10 to 1, filter 01 to 2 and power 11 to 3.
     */
    private void processStatus(final byte[] bytes) {


        // Bytes are signed, so 0xC0 becomes -64; masking after each shift drops the sign
        // extension, e.g. (-64 >> 6) & 0x03 = 3.
        int statusLevel1 = bytes[0];
        // Byte 1 holds auto away in bits 1-0, speed in bits 2-5, sleep in bit 6 and fan power in
        // bit 7. Sleep passes & 0x40, i.e. 0 or 64, to reverse2Bit, giving 0 or 1. The & 0x80 test
        // still yields 128 for a negative byte. E.g. 0x8C gives power true, speed bits 2 and 3
        // set, auto away 0 and sleep 0.
        int statusLevel2 = bytes[1];

        // Light
        bulbOnOff = reverse2Bit((statusLevel1 >> 6) & 0x03);

        // Fan
        fanOnOff = reverse2Bit((statusLevel1 >> 4) & 0x03);

        // Filter
        filterOnOff = reverse2Bit(((statusLevel1 & 0x0F) >> 2) & 0x03);

        // Power
        powerOnOff = reverse2Bit((statusLevel1 & 0x0F) & 0x03);

        // Auto Away
        autoAwayOnOff = reverse2Bit((statusLevel2 & 0x0F) & 0x03);

        // Sleep Mode
        sleepOnOff = reverse2Bit(statusLevel2 & 0x40);

        // Current Fan Power
        if ((statusLevel2 & 0x80) > 0)
            currentFanPowerStatus = true;
        else
            currentFanPowerStatus = false;

        // Current Speed
        speedLevelBit1 = (statusLevel2 >> 2) & 0x01;
        speedLevelBit2 = (statusLevel2 >> 3) & 0x01;
        speedLevelBit3 = (statusLevel2 >> 4) & 0x01;
        speedLevelBit4 = (statusLevel2 >> 5) & 0x01;

        final int bulbTimerPercent;

        // The third byte is optional and stays 0 when the payload is shorter; it feeds the bulb
        // timer.
        int statusLevel3 = 0x00;

        // Bulb Timer %

        if (bytes.length > 2)
            statusLevel3 = bytes[2];

        bulbTimerPercent = statusLevel3;


        // Status can arrive from BLE callbacks, so views are touched only inside this runnable;
        // the fields are already updated, so it draws the latest decoded state.
        runOnUiThread(new Runnable() {
            public void run() {

                configureBulbPanel();
                configureFanPanel();
                configurePowerPanel();
                configureFilterPanel();
                configureAutoAwayMode();
                configureSleepMode();
                configureSpeedPanel();

                // Masking with 0xff turns the signed byte back into 0 to 255, e.g. -56 becomes
                // 200.
                bulbPercent = bulbTimerPercent & 0xff;
            }
        });
    }

    // Swaps the two-bit codes 1 and 2; 0, 3 stay, any other value becomes 1
    private int reverse2Bit(int value) {

        if (value == 0 || value == 3) {
            return value;
        }

        if (value == 1)
            return 2;

        return 1;
    }

    /**
     * Starts all device reads and the status subscription without waiting for any of them, so
     * serialNumber, firmwareRevision and the Globals airflow fields fill in whatever order results
     * arrive. It dereferences Globals.currentFanDevice directly.
     */
    private void processListeners() {
        Globals.currentFanDevice.read(Globals.statusCharacteristicsUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {

                            processStatus(e.data());
                        }
                    }
                });

        // Notifications carry the live status; the type-name check keeps other successful events
        // from this registration from being parsed as a status payload.
        Globals.currentFanDevice.enableNotify(Globals.statusCharacteristicsUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            if (e.type().name().equals("NOTIFICATION")) {
                                processStatus(e.data());
                            }
                        }
                    }
                });

        Globals.currentFanDevice.read(Globals.serialNumberCharacteristicsUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            serialNumber = e.data_utf8();
                        }
                    }
                });

        Globals.currentFanDevice.read(Globals.firmwareRevisionCharacteristicsUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            firmwareRevision = e.data_utf8();
                        }
                    }
                });


        // The airflow fields in Globals are assigned on every event, successful or not.
        Globals.currentFanDevice.read(Globals.airflowLast7DaysUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        Globals.dataFor7Day = e.data();
                    }
                });

        Globals.currentFanDevice.read(Globals.airflowLast24HoursUUID,
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        Globals.dataFor24h = e.data();
                    }
                });

        // Reinstalls the disconnect listener after each registration pass.
        processDisconnect();
    }


}
