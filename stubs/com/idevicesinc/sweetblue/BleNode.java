/*
 * Replacement for SweetBlue's BleNode (the library is not served here): it holds the base of
 * the connection-fail listener and the answer type that such a listener returns.
 */
package com.idevicesinc.sweetblue;

public abstract class BleNode {

    public interface ConnectionFailListener {

        /**
         * What a listener asks of the library after a failure; null leaves it to the library.
         */
        class Please {
        }
    }
}
