/*
 * Replacement for SweetBlue's BleDeviceState (the library is not served here): the states a
 * device of this replacement enters, from DISCONNECTED to INITIALIZED.
 */
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCONNECTED, CONNECTING, CONNECTED, DISCOVERING_SERVICES, INITIALIZED
}
