/*
 * Shows a fan's performance screen: an airflow history graph with a 24-hour tab and a 7-day tab,
 * the bulb timer percentage, and the days left before the filters need cleaning. onCreate binds
 * the views and selects the 24-hour tab, which reads that history from the shared
 * Globals.currentFanDevice. When a device is set, it also subscribes to status notifications and
 * makes a one-off status read, and both feed processStatus. Airflow buffers are cached in Globals,
 * and refreshGraph draws the one matching whichever tab is selected. A disconnect prompts the user
 * and returns to the fan list, while back navigation returns to the control page.
 */
package com.dalrario.DalraRio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalrario.DalraRio.util.Messages;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ActivityPerformance extends Activity {

    @Bind(R.id.textview_tab_1)        TextView textViewTab1;
    @Bind(R.id.textview_tab_2)        TextView textViewTab2;
    @Bind(R.id.textview_bulb_timer)    TextView textViewBulbTimer;
    @Bind(R.id.textview_clean_filters)    TextView textViewCleanFilters;

    @Bind(R.id.viewGraph)
    ViewDalrarioGraph graphView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_performance);

        // Binding must come before selectTab1, which touches the tab text views.
        ButterKnife.bind(this);

        selectTab1();

        // Status arrives two ways: notifications for later changes and an immediate read for the
        // current value. Both go through processStatus, which moves to the UI thread itself.
        if (Globals.currentFanDevice != null) {
            //highlight notify characteristics
            Globals.currentFanDevice.enableNotify(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(ReadWriteEvent e) {
                    if (e.wasSuccess()) {
                        // Notification events are picked out by the event type's name, and other
                        // successful event types on this listener are ignored.
                        if (e.type().name().equals("NOTIFICATION")) {
                            //receive notify data
                            processStatus(e.data());
                        }
                    }
                }
            });

            Globals.currentFanDevice.read(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(ReadWriteEvent e) {
                    if (e.wasSuccess()) {
                        processStatus(e.data());
                    }
                }
            });
            // Installs the state listener that reacts when the fan drops its connection.
            processDisconnect();
        }

        setValueFilter();
    }

    /**
     * Shows how many days remain until the filters need cleaning.
     */
    private void setValueFilter() {

        // The FILTER_DAY preferences hold a saved date string and a number of days. The label
        // shows that number minus the whole days elapsed since the saved date.
        SharedPreferences pref = getSharedPreferences("FILTER_DAY", Activity.MODE_PRIVATE );
        if(pref != null)
        {
            String date_string = pref.getString("date", "");
            int number = pref.getInt("number",0);
            Date date_now = new Date();
            Date date_saved = new Date();
            // Without a saved date, the saved time equals now, so the elapsed days are 0 and the
            // label shows the number itself, or Now when it is 0 as it is by default.
            if(!TextUtils.isEmpty(date_string))
                date_saved =   new Date(date_string);
            long diff  =date_now.getTime() -  date_saved.getTime();
            // TimeUnit.convert truncates to whole days. For example, number 30 saved 10 days 20
            // hours ago gives 30 - 10 = 20 days, and 30 or more elapsed days gives 0 or less and
            // so Now.
            long how_many_day = number -    TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if(how_many_day>0)
                textViewCleanFilters.setText(how_many_day+" days");
            else
                textViewCleanFilters.setText("Now");
        }
        else {
            textViewCleanFilters.setText("Now");
        }
    }

    private void processDisconnect() {
        // Replaces the device's state listener, and only entry into DISCONNECTED is acted on.
        Globals.currentFanDevice.setListener_State(new BleDevice.StateListener() {

            @Override
            public void onEvent(StateEvent e) {
                if (e.didEnter(BleDeviceState.DISCONNECTED)) {
                    disconnectFan();
                }
            }
        });
    }

    private void disconnectFan() {

        // Nothing is torn down until the user dismisses the message. Then the device is
        // disconnected, the shared device cleared, and the fan list opened sliding in from the
        // left.
        Messages.showMessagesIF(ActivityPerformance.this, "Bluetooth is disconnected.",
                new Messages.Listener() {
                    @Override
                    public void onClick() {
                        Globals.currentFanDevice.disconnect();
                        Globals.currentFanDevice                    = null;
                        Intent intent                               = new Intent(ActivityPerformance.this, ActivitySelectFan.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so the countdown follows the current date and the stored
        // filter values.
        setValueFilter();
    }

    public void onBack(View view) {

        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both onBack(View), whose signature fits a layout click handler, and the hardware back button
     * end here: the control page opens and this activity finishes.
     */
    private void goBack() {

        Intent i = new Intent(ActivityPerformance.this, ActivityControlPage.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.keep, R.anim.slide_out_to_bottom);
    }

    private void selectTab1() {

        // The tab is marked selected before data is requested, because refreshGraph uses
        // textViewTab2's selection to decide which buffer to draw.
        textViewTab1.setSelected(true);
        textViewTab2.setSelected(false);

        load_fresh_data_from_fan24();
    }

    private void selectTab2() {

        textViewTab1.setSelected(false);
        textViewTab2.setSelected(true);

        // Requests the 7-day history, and its callback redraws the graph for the selected tab.
        load_fresh_data_from_fan7();
    }

    public void onSelectTab1(View view) {

        selectTab1();
    }

    public void onSelectTab2(View view) {

        selectTab2();
    }

    /**
     * Only byte 2 (bulb timer percent) is used. A packet of fewer than 3 bytes leaves it at 0%.
     */
    private void processStatus(byte[] data) {

        int bulbTimerPercentCurrent1   = 0;

        if (data.length > 2) bulbTimerPercentCurrent1 = data[2];

        final int bulbTimerPercent      = bulbTimerPercentCurrent1;

        // BLE callbacks may arrive off the main thread, so the text is set inside runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Masking with 0xFF reads the byte as unsigned 0-255, so a raw byte of -56 (0xC8)
                // shows as 200%.
                textViewBulbTimer.setText((bulbTimerPercent & 0xFF)+"%");
            }
        });
    }

    private void load_fresh_data_from_fan24() {

        Globals.currentFanDevice.read(Globals.airflowLast24HoursUUID, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                // The event's data is cached in Globals.dataFor24h whatever the outcome, then the
                // graph is redrawn for the currently selected tab.
                Globals.dataFor24h  = e.data();
                refreshGraph();
            }
        });
    }

    private void load_fresh_data_from_fan7() {

        Globals.currentFanDevice.read(Globals.airflowLast7DaysUUID, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                Globals.dataFor7Day = e.data();

                refreshGraph();
            }
        });
    }

    private void refreshGraph() {

        // The choice follows the current tab, not which read finished. If the 7-day read completes
        // while the 24-hour tab is selected, its data is cached and the 24-hour buffer is redrawn.
        // A null buffer leaves the graph unchanged.
        if (textViewTab2.isSelected()) {
            if (Globals.dataFor7Day != null) graphView.setGraphData(Globals.dataFor7Day);
        }
        else {
            if (Globals.dataFor24h != null) graphView.setGraphData(Globals.dataFor24h);
        }
    }
}
