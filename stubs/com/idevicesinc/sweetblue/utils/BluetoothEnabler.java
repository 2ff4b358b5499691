/*
 * Replacement for SweetBlue's BluetoothEnabler (the library is not served here): turns the
 * Android Bluetooth adapter on when it is off, then hands the filter, later on the main looper,
 * an event that is done once Bluetooth is on and that carries the app's BleManager.
 */
package com.idevicesinc.sweetblue.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.idevicesinc.sweetblue.BleManager;

public class BluetoothEnabler {

    public static class DefaultBluetoothEnablerFilter {

        public static class Please {
        }

        public static class BluetoothEnablerEvent {
            private final boolean done;
            private final BleManager bleManager;

            BluetoothEnablerEvent(boolean done, BleManager bleManager) {
                this.done = done;
                this.bleManager = bleManager;
            }

            public boolean isDone() {
                return done;
            }

            public BleManager bleManager() {
                return bleManager;
            }
        }

        /**
         * Nothing more is asked of the enabler by default.
         */
        public Please onEvent(BluetoothEnablerEvent e) {
            return null;
        }
    }

    public static void start(Activity activity, DefaultBluetoothEnablerFilter filter) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        BleManager bleManager = BleManager.get(activity);
        new Handler(Looper.getMainLooper()).post(() ->
                filter.onEvent(new DefaultBluetoothEnablerFilter.BluetoothEnablerEvent(adapter.isEnabled(), bleManager)));
    }
}
