package ch.hevs.ble.lib.exceptions;

/**
 * Stand-in for the BLE library of the wearable's vendor: why a scan failed.
 */
public class BleScanException extends Exception {

    public BleScanException(String message) {
        super(message);
    }
}
