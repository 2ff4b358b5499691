/*
 * Replacement for SweetBlue's BleDevice (the library is not served here): a device that a
 * BleManager scan found, reaching a standin.FanUnit in memory. Connecting takes it through each
 * BleDeviceState to INITIALIZED, or reports a connection failure when the fan is not on the air;
 * reads, writes and notifications reach the fan's characteristics. Like a radio, every callback
 * arrives later on the main looper, never inside the call that caused it.
 */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.FanUnit;

public class BleDevice {

    public interface ReadWriteListener {

        enum Type {
            READ, WRITE, NOTIFICATION
        }

        class ReadWriteEvent {
            private final Type type;
            private final byte[] data;
            private final boolean success;

            ReadWriteEvent(Type type, byte[] data, boolean success) {
                this.type = type;
                this.data = data;
                this.success = success;
            }

            public boolean wasSuccess() {
                return success;
            }

            public byte[] data() {
                return data;
            }

            public String data_utf8() {
                return new String(data, StandardCharsets.UTF_8);
            }

            public Type type() {
                return type;
            }
        }

        void onEvent(ReadWriteEvent e);
    }

    public interface StateListener {

        class StateEvent {
            private final BleDeviceState entered;

            StateEvent(BleDeviceState entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }
        }

        void onEvent(StateEvent e);
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {

        class ConnectionFailEvent {
            private final BleDevice device;

            ConnectionFailEvent(BleDevice device) {
                this.device = device;
            }

            public BleDevice device() {
                return device;
            }
        }

        Please onEvent(ConnectionFailEvent e);
    }

    private final BleManager manager;
    private final FanUnit fan;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, ReadWriteListener> notifyListeners = new HashMap<>();
    private BleDeviceState state = BleDeviceState.DISCONNECTED;
    private StateListener stateListener;
    private ConnectionFailListener connectionFailListener;

    private final FanUnit.Link link = new FanUnit.Link() {
        @Override
        public void changed(UUID characteristic, byte[] value) {
            ReadWriteListener listener = notifyListeners.get(characteristic);
            if (listener != null) {
                handler.post(() -> listener.onEvent(new ReadWriteListener.ReadWriteEvent(ReadWriteListener.Type.NOTIFICATION, value, true)));
            }
        }

        @Override
        public void dropped() {
            handler.post(BleDevice.this::drop);
        }
    };

    BleDevice(BleManager manager, FanUnit fan) {
        this.manager = manager;
        this.fan = fan;
    }

    public BleManager getManager() {
        return manager;
    }

    public String getMacAddress() {
        return fan.macAddress;
    }

    public String getName_native() {
        return fan.name;
    }

    public String getName_normalized() {
        return fan.name.trim().toLowerCase(Locale.US).replace(' ', '_');
    }

    public UUID[] getAdvertisedServices() {
        return fan.services.clone();
    }

    /**
     * Gives a new BluetoothGattService with no characteristics, unlike a service from Android's
     * discovered GATT, which lists its characteristics; null before INITIALIZED or for a service
     * the fan does not advertise.
     */
    public BluetoothGattService getNativeService(UUID serviceUuid) {
        if (is(BleDeviceState.INITIALIZED) && Arrays.asList(fan.services).contains(serviceUuid)) {
            return new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        return null;
    }

    public boolean is(BleDeviceState state) {
        return this.state == state;
    }

    public void setListener_State(StateListener listener) {
        stateListener = listener;
    }

    public void setListener_ConnectionFail(ConnectionFailListener listener) {
        connectionFailListener = listener;
    }

    public void connect(StateListener listener) {
        setListener_State(listener);
        handler.post(() -> {
            if (!fan.isOnAir()) {
                if (connectionFailListener != null) {
                    // The Please that the listener returns is ignored, so a failed connect is
                    // never retried here, while in SweetBlue that answer decides whether to try
                    // again.
                    connectionFailListener.onEvent(new ConnectionFailListener.ConnectionFailEvent(this));
                }
            } else if (is(BleDeviceState.DISCONNECTED)) {
                fan.connect(link);
                // Goes through these four states at once in one posted step; SweetBlue's own
                // device also passes authenticating and initializing states on the way.
                enter(BleDeviceState.CONNECTING);
                enter(BleDeviceState.CONNECTED);
                enter(BleDeviceState.DISCOVERING_SERVICES);
                enter(BleDeviceState.INITIALIZED);
            }
        });
    }

    public void disconnect() {
        handler.post(() -> {
            fan.disconnect(link);
            drop();
        });
    }

    public void read(UUID characteristic, ReadWriteListener listener) {
        handler.post(() -> {
            byte[] value = is(BleDeviceState.INITIALIZED) ? fan.get(characteristic) : null;
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(ReadWriteListener.Type.READ,
                    value == null ? new byte[0] : value, value != null));
        });
    }

    public void enableNotify(UUID characteristic, ReadWriteListener listener) {
        notifyListeners.put(characteristic, listener);
    }

    /**
     * A null service finds the characteristic in any service of the fan.
     */
    public void write(UUID service, UUID characteristic, byte[] data, ReadWriteListener listener) {
        byte[] sent = data.clone();
        handler.post(() -> {
            boolean success = is(BleDeviceState.INITIALIZED) && fan.has(service, characteristic);
            if (success) {
                fan.write(characteristic, sent);
            }
            if (listener != null) {
                listener.onEvent(new ReadWriteListener.ReadWriteEvent(ReadWriteListener.Type.WRITE, sent, success));
            }
        });
    }

    public void write(UUID characteristic, byte[] data, ReadWriteListener listener) {
        write(null, characteristic, data, listener);
    }

    public void write(UUID characteristic, byte[] data) {
        write(null, characteristic, data, null);
    }

    private void drop() {
        notifyListeners.clear();
        if (!is(BleDeviceState.DISCONNECTED)) {
            enter(BleDeviceState.DISCONNECTED);
        }
    }

    private void enter(BleDeviceState state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onEvent(new StateListener.StateEvent(state));
        }
    }
}
