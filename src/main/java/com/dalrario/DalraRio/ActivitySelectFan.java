/*
 * Lists nearby fans over Bluetooth LE and connects to the one the user taps. Scanning starts
 * through BluetoothEnabler on create, restart and resume. discoveryListener keeps devices that
 * advertise Globals.fanServiceUUID, skips MAC addresses already in devices, and pushes the list to
 * adapterDevice on the UI thread. A tap stops scanning and connects, and once the device reaches
 * INITIALIZED it becomes Globals.currentFanDevice and the control page opens. processListeners and
 * processStatus read the fan's status, serial number and firmware strings, decode the status bits
 * into fields, and hand them to the control page in an Intent bundle.
 */
package com.dalrario.DalraRio;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalrario.DalraRio.util.Messages;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ActivitySelectFan extends MainActivity {

    @Bind(R.id.listview_main)    ListView listViewMain;

    private final static String                 LogTag          = "ActivitySelectFan";

    /**
     * Normalized name of the most recently added fan, which scanFilter compares scanned names
     * against.
     */
    String                              myDeviceName = "";
    String serialNumber = "";
    String firmwareRevision = "";
    String unitName = "";

    /**
     * Decoded status flags, each a 2-bit value after reverse2Bit, filled by processStatus and
     * copied into the outgoing bundle.
     */
    private int                       powerOnOff = 0;
    private int                       filterOnOff = 0;
    private int                       bulbOnOff = 0;
    private int                       fanOnOff = 0;
    private int                       autoAwayOnOff                   = 0;
    private int                       sleepOnOff = 0;

    private boolean                   currentFanPowerStatus = false;

    /**
     * Single bits 2-5 of status byte 1, each kept as 0 or 1.
     */
    private int                           speedLevelBit1 = 0;
    private int                           speedLevelBit2 = 0;
    private int                           speedLevelBit3 = 0;
    private int                           speedLevelBit4 = 0;

    private AdapterDevice                             adapterDevice;

    /**
     * Bulb timer percent, 0-255 after the unsigned mask in processStatus.
     */
    int                                 bulbPercent = 0;

    @Override
    protected void onRestart() {
        super.onRestart();

        startscan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fans);

        ButterKnife.bind(this);

        startscan();

        adapterDevice                   = new AdapterDevice(this);
        listViewMain.setAdapter(adapterDevice);

        //clicked device
        listViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The position indexes devices directly, because the adapter is given this same
                // list. The guard ignores clicks while the list is empty.
                if (devices != null && devices.size() > 0) {
                    final FanDeviceInfo deviceInfo = devices.get(position);

                    deviceInfo.device.getManager().stopAllScanning();
                    openControlPage(deviceInfo);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startscan();
    }

    private void startscan() {

        // BluetoothEnabler walks through enabling Bluetooth, and the scan starts only once it
        // reports done. The default filter's answer is still returned, so its normal steps
        // continue.
        BluetoothEnabler.start(this, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
            @Override
            public Please onEvent(BluetoothEnablerEvent e) {
                if (e.isDone()) {
                    //start scanning once BluetoothEnabler is done
                    e.bleManager().startScan(discoveryListener);
                }
                return super.onEvent(e);
            }
        });
    }

    /**
     * Left empty, so the back button does nothing on this screen: super is not called, and the
     * activity is not finished.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Devices are matched by MAC address in a linear search, so rediscovering the same fan returns
     * true and it is not added twice.
     */
    private boolean deviceAlreadyFound(BleDevice device) {

        for(int idx=0; idx<devices.size(); idx++) {
            if (devices.get(idx).device.getMacAddress().equals(device.getMacAddress())) return true;
        }

        return false;
    }

    /**
     * Only the first entry with the same MAC address is renamed, and nothing changes if none
     * matches.
     */
    private void changeUnitNameForDevice(BleDevice device, String unitName) {

        for(int idx=0; idx<devices.size(); idx++) {

            if (devices.get(idx).device.getMacAddress().equals(device.getMacAddress())) {
                devices.get(idx).unitName = unitName;
                break;
            }
        }
    }

    final BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {

            // A device is acknowledged only when its normalized name equals myDeviceName, the name
            // of the last fan added.
            return Please.acknowledgeIf(e.name_normalized().equals(myDeviceName)).thenStopScan();
        }
    };

    final BleManager.DiscoveryListener discoveryListener = new BleManager.DiscoveryListener() {
        @Override
        public void onEvent(final DiscoveryEvent e) {

            // First sightings and rediscoveries are both handled, so a fan missed earlier can
            // still be added, with duplicates filtered by deviceAlreadyFound.
            if (e.was(BleManager.DiscoveryListener.LifeCycle.DISCOVERED) || e.was(BleManager.DiscoveryListener.LifeCycle.REDISCOVERED))
            {
                Log.d("-------------sss",e.device().getNativeService(Globals.fanServiceUUID)+"");
                UUID[]              services        = e.device().getAdvertisedServices();
                // Every advertised service UUID is checked, and only a device advertising
                // Globals.fanServiceUUID is added.
                List  flist                         = new ArrayList<>(Arrays.asList(services));

                for(int idx=0; idx<flist.size(); idx++) {
                    if (Globals.fanServiceUUID.equals(flist.get(idx))) {

                        boolean device_found                    = deviceAlreadyFound(e.device());
                        if (device_found == false) {

                            String nameToSet                    = "Air Sniper";
                            // The native name is used when it is non-empty, otherwise the fixed
                            // default label is shown.
                            if (TextUtils.isEmpty(e.device().getName_native()) == false) nameToSet = e.device().getName_native();
                            FanDeviceInfo newDeviceInfo         = new FanDeviceInfo();
                            newDeviceInfo.device                = e.device();
                            newDeviceInfo.unitName              = nameToSet;
                            newDeviceInfo.connecting            = false;
                            // Overwritten for each new fan, so it ends up holding the name of the
                            // last one added.
                            myDeviceName                        = e.device().getName_normalized();

                            devices.add(newDeviceInfo);
                            refreshList();
                        }
                    }
                }

            }

        }
    };

    /**
     * One row of the list: the BLE device, its displayed name, and a connecting flag that starts
     * false.
     */
    public class FanDeviceInfo {

        public BleDevice        device;
        public String           unitName;
        public boolean          connecting                      = false;
    }

    private ArrayList<FanDeviceInfo>  devices                         = new ArrayList<FanDeviceInfo>();

    private void refreshList() {

        // Adapter calls are posted to the UI thread because discovery events may arrive on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterDevice.setDevices(devices);
                adapterDevice.notifyDataSetChanged();
            }
        });


    }

    private void openControlPage(final FanDeviceInfo deviceInfo) {

        // connect reports each state change. Only entry into INITIALIZED, after connection and
        // setup, publishes the device globally and moves to the control page.
        deviceInfo.device.connect(new BleDevice.StateListener()
        {
            @Override
            public void onEvent(StateEvent e)
            {
                if (e.didEnter(BleDeviceState.INITIALIZED))
                {
                    Globals.currentFanDevice                  = deviceInfo.device;
                    Intent intent                               = new Intent(ActivitySelectFan.this, ActivityControlPage.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        });
    }

    private void processListeners() {

        // Issues a status read, enables status notifications, reads the serial number and firmware
        // revision as UTF-8 strings, and installs a disconnect listener. The status read and each
        // notification both call processStatus.
        Globals.currentFanDevice.read(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener()
        {
            @Override
            public void onEvent(ReadWriteEvent e)
            {
                if (e.wasSuccess())
                {
                    processStatus(e.data());
                }
            }
        });


        //highlight notify characteristics
        Globals.currentFanDevice.enableNotify(Globals.statusCharacteristicsUUID, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    if (e.type().name().equals("NOTIFICATION")) {
                        //receive notify data
                        processStatus(e.data());
                    }
                }
            }
        });

        Globals.currentFanDevice.read(Globals.serialNumberCharacteristicsUUID, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // Stored only on success, so a failed read leaves the previous value, which
                    // starts empty.
                    serialNumber = e.data_utf8();
                    Log.d("CONNECT", "Read Serial Number");
                }
            }
        });

        Globals.currentFanDevice.read(Globals.firmwareRevisionCharacteristicsUUID, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    firmwareRevision = e.data_utf8();
                }
            }
        });

        //when fan disconnected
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

        // Dismissing this message only disconnects, clears the shared device and finishes, without
        // opening another screen.
        Messages.showMessagesIF(ActivitySelectFan.this, "Bluetooth is disconnected.",
                new Messages.Listener() {
                    @Override
                    public void onClick() {
                        Globals.currentFanDevice.disconnect();
                        Globals.currentFanDevice                    = null;
                        finish();
                    }
                });
    }


    private void processStatus(byte[] data) {


        /**
         * byte 0
         */
        int value = data[0];

        // Byte 0 holds four 2-bit fields. For 0x96 (1001 0110): bits 6-7 = 2 gives bulbOnOff 1,
        // bits 4-5 = 1 gives fanOnOff 2, bits 2-3 = 1 gives filterOnOff 2, and bits 0-1 = 2 gives
        // powerOnOff 1. The masks discard the sign extension of the Java byte.
        bulbOnOff     = this.reverse2Bit((value>>6) & 0x03); // bits 6-7
        fanOnOff      = this.reverse2Bit((value>>4) & 0x03); // bits 4-5
        filterOnOff   = this.reverse2Bit((value & 0x0F)>>2); // bits 2-3
        powerOnOff      = this.reverse2Bit( (value & 0x0F) & 0x03 ); // get 2 bits on the right
        /**
         * byte 1
         */
        value = data[1];

        autoAwayOnOff    = this.reverse2Bit( (value & 0x0F) & 0x03 ); // get 2 bits on the right
        sleepOnOff       = this.reverse2Bit( (value & 0x0F) & 0x40 );

        // Bit 7 of byte 1 gives the power status. The sign-extended int of a negative byte still
        // has bit 7 set, so the test holds for it too.
        if((value & 0x80) > 0) {
            currentFanPowerStatus       = true;
        }
        else {
            currentFanPowerStatus       = false;
        }

        // Bits 2-5 of byte 1 become four separate 0/1 speed bits. For example, 0x14 (0001 0100)
        // sets speedLevelBit1 and speedLevelBit3.
        speedLevelBit1           = (value >> 2) & 0x01;
        speedLevelBit2           = (value >> 3) & 0x01;
        speedLevelBit3           = (value >> 4) & 0x01;
        speedLevelBit4           = (value >> 5) & 0x01;

        /**
         * byte 2: bulb timer
         */

        int bulbTimerPercentCurrent1   = 0;

        // Bytes 0 and 1 are read unconditionally, so data needs at least two bytes. Byte 2 is
        // optional, and a shorter packet leaves the bulb timer at 0.
        if (data.length > 2) bulbTimerPercentCurrent1 = data[2];

        final int bulbTimerPercent      = bulbTimerPercentCurrent1;



        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The mask reads byte 2 as unsigned, 0 to 255.
                bulbPercent             = (bulbTimerPercent & 0xFF);

                Bundle bundle           = new Bundle();

                // Every decoded value goes to the control page as an extra, and a reader must use
                // these exact keys, including autoWayOnOff for autoAwayOnOff.
                bundle.putString("serialNumber", serialNumber);
                bundle.putString("firmwareRevision", firmwareRevision);
                bundle.putString("unitName", unitName);
                bundle.putInt("powerOnOff", powerOnOff);
                bundle.putInt("filterOnOff", filterOnOff);
                bundle.putInt("bulbOnOff", bulbOnOff);
                bundle.putInt("fanOnOff", fanOnOff);
                bundle.putInt("autoWayOnOff", autoAwayOnOff);
                bundle.putInt("sleepOnOff", sleepOnOff);
                bundle.putBoolean("currentFanPowerStatus", currentFanPowerStatus);
                bundle.putInt("speedLevelBit1", speedLevelBit1);
                bundle.putInt("speedLevelBit2", speedLevelBit2);
                bundle.putInt("speedLevelBit3", speedLevelBit3);
                bundle.putInt("speedLevelBit4", speedLevelBit4);

                Intent intent                     = new Intent(ActivitySelectFan.this, ActivityControlPage.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
    }

    /**
     * Swaps the two bits of a 2-bit value: 1 (01) becomes 2 (10) and 2 becomes 1, while 0 and 3
     * map to themselves. Any value outside 0-3 yields 1.
     */
    private int reverse2Bit(int value) {

        int temp = value;
        switch (value) {
            case 0:
                temp = 0;
                break;
            case 1:
                temp = 2;
                break;
            case 2:
                temp = 1;
                break;
            case 3:
                temp = 3;
                break;
            default:
                temp = 1;
                break;
        }

        return temp;
    }
}
