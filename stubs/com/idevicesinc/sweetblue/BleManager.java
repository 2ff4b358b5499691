/*
 * Replacement for SweetBlue's BleManager (the library is not served here). One manager per app;
 * a scan reports each standin.FanUnit on the air, DISCOVERED the first time and REDISCOVERED
 * after, once a second on the main looper until scanning stops.
 */
package com.idevicesinc.sweetblue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import standin.FanUnit;

public class BleManager {

    public interface DiscoveryListener {

        /**
         * Only these two steps exist here: a fan that goes off the air is just left out of later
         * rounds and never reported gone, where SweetBlue also has an UNDISCOVERED step.
         */
        enum LifeCycle {
            DISCOVERED, REDISCOVERED
        }

        class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public BleDevice device() {
                return device;
            }

            public boolean was(LifeCycle lifeCycle) {
                return this.lifeCycle == lifeCycle;
            }
        }

        void onEvent(DiscoveryEvent e);
    }

    private static BleManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> devices = new HashMap<>();
    private DiscoveryListener discoveryListener;

    private final Runnable scanRound = new Runnable() {
        @Override
        public void run() {
            for (FanUnit fan : FanUnit.onAir) {
                BleDevice device = devices.get(fan.macAddress);
                DiscoveryListener.LifeCycle lifeCycle = DiscoveryListener.LifeCycle.REDISCOVERED;
                if (device == null) {
                    device = new BleDevice(BleManager.this, fan);
                    devices.put(fan.macAddress, device);
                    lifeCycle = DiscoveryListener.LifeCycle.DISCOVERED;
                }
                discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private BleManager(Context context) {
        this.context = context;
    }

    public static BleManager get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BleManager(app);
        }
        return instance;
    }

    public void startScan(DiscoveryListener listener) {
        discoveryListener = listener;
        handler.removeCallbacks(scanRound);
        handler.post(scanRound);
    }

    public void stopAllScanning() {
        discoveryListener = null;
        handler.removeCallbacks(scanRound);
    }
}
