/*
 * Replacement for SweetBlue's BleManagerConfig (the library is not served here): only the scan
 * filter type that the app declares. The app hands its filter nowhere, so nothing calls it.
 */
package com.idevicesinc.sweetblue;

public class BleManagerConfig {

    public interface ScanFilter {

        class ScanEvent {
            private final String nameNormalized;

            ScanEvent(String nameNormalized) {
                this.nameNormalized = nameNormalized;
            }

            public String name_normalized() {
                return nameNormalized;
            }
        }

        class Please {
            private final boolean acknowledged;
            private boolean stopScan;

            private Please(boolean acknowledged) {
                this.acknowledged = acknowledged;
            }

            public static Please acknowledgeIf(boolean condition) {
                return new Please(condition);
            }

            public Please thenStopScan() {
                stopScan = acknowledged;
                return this;
            }
        }

        Please onEvent(ScanEvent e);
    }
}
